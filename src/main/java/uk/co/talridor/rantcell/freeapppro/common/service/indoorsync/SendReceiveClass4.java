/*
 * Runs on its own thread over an already-connected Bluetooth socket, reading text messages in a
 * loop and treating each one as a JSON command. The commands load an indoor floor map, start a
 * campaign test or a survey, relay map markers, or abort tests. Each message goes to a handler
 * chosen by the first key name found in its raw text. That handler parses it and then starts a
 * service or activity, writes preferences, or sends a broadcast to the rest of the app. The thread
 * owns the database opened in the constructor and closes it when run ends; when the link fails it
 * broadcasts a disconnected state and closes the socket and streams.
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

public class SendReceiveClass4 extends Thread {

    private BluetoothSocket bluetoothSocket;

    private InputStream inputStream;
    private OutputStream outputStream;
    // Bytes read from the link that do not yet make up a whole message.
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    private static final String APP_NAME = "BT";


    static final int STATE_LISTENING = 1;
    static final int STATE_CONNECTING = 2;
    static final int STATE_CONNECTED = 3;
    static final int STATE_CONNECTION_FAILED = 4;
    static final int STATE_MESSAGE_RECEIVED = 5;
    static final int STATE_MESSAGE_RECEIVED_IMG = 6;
    Context context;
    Database db;

    CampaignConfig config;

    /**
     * If fetching either stream fails, the exception is only printed and that field stays null, so
     * write then sends nothing; run fetches the input stream again on its own. The database opened
     * here is closed only in the finally block of run.
     */
    SendReceiveClass4(BluetoothSocket socket, Context contexts) {
        bluetoothSocket = socket;
        context = contexts;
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
        db = Database.openDatabase(context, "SyncUUIDtable.db");
    }

    /**
     * Acts only when abortnonstop is true: it clears the Nonstoptest preference and cancels the
     * alarm aimed at NonStopTest. AlarmManager.cancel matches on the intent's target and the
     * request code 7845, so it stops only an alarm scheduled with that same pair. A message
     * without the key, or whose value is not a boolean, is dropped by the empty JSON catch.
     */
    private void sendnonstopabort(String receivedMessage) {
        JSONObject root = null;
        try {
            root = new JSONObject(receivedMessage);

            boolean nonstopabort = root.getBoolean("abortnonstop");
            if (nonstopabort) {
                try {
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                    SharedPreferences.Editor editor1 = sharedPreferences.edit();
                    editor1.putBoolean("Nonstoptest", false);
                    editor1.apply();
                    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

                    Intent nonstophIntent = new Intent(context, NonStopTest.class);
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 7845, nonstophIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);

                    if (alarmManager != null) {

                        alarmManager.cancel(pendingIntent);

                    }

                } catch (Exception e) {
                    Log.e("SKIPPED" + e.getMessage());
                }
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Turns a true surveystop into a bsabort broadcast carrying true; false, a missing key or bad
     * JSON does nothing.
     */
    private void sendsurveyabort(String receivedMessage) {
        JSONObject root = null;
        try {
            root = new JSONObject(receivedMessage);

            boolean surveyabort = root.getBoolean("surveystop");
            if (surveyabort) {
                try {
                    Intent tIntent = new Intent("bsabort");
                    tIntent.putExtra("bsabort", true);
                    context.sendBroadcast(tIntent);

                } catch (Exception e) {
                    Log.e("SKIPPED" + e.getMessage());
                }
            }
        } catch (JSONException e) {
        }
    }


    /**
     * If surveylat or surveylong is missing, getDouble throws and no bsmarkers broadcast is sent.
     */
    private void sendsurveypoints(String receivedMessage) {
        LatLng setFirstPoint;
        JSONObject root;
        try {
            root = new JSONObject(receivedMessage);
            setFirstPoint = new LatLng(root.getDouble("surveylat"), root.getDouble("surveylong"));
            try {
                Intent tIntent = new Intent("bsmarkers");
                tIntent.putExtra("bsmarkers", setFirstPoint);
                context.sendBroadcast(tIntent);

            } catch (Exception e) {
                Log.e("SKIPPED" + e.getMessage());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern as the survey abort, for the babort broadcast: only a true abortrequest sends
     * it.
     */
    private void sendabortrequest(String receivedMessage) {
        JSONObject root = null;
        try {
            root = new JSONObject(receivedMessage);
            boolean abortrequest = root.getBoolean("abortrequest");
            if (abortrequest) {
                try {
                    Intent tIntent = new Intent("babort");
                    tIntent.putExtra("babort", true);
                    context.sendBroadcast(tIntent);
                } catch (Exception e) {
                    Log.e("SKIPPED" + e.getMessage());
                }
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Broadcast failures here are swallowed without any log, unlike the other senders.
     */
    private void setMarkerPoints(String receivedMessage) {
        LatLng pointsurvey;
        JSONObject root;
        try {
            root = new JSONObject(receivedMessage);
            pointsurvey = new LatLng(root.getDouble("markerpointslat"), root.getDouble("markerpointslong"));
            try {
                Intent tIntent = new Intent("bmarkers");
                tIntent.putExtra("bmarkers", pointsurvey);
                context.sendBroadcast(tIntent);

            } catch (Exception ignored) {
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a fresh CampaignConfig from the message and starts a test with it. The first point is
     * parsed separately, so a message lacking firstpointlat or firstpointlong still starts the
     * test. campaignName, iterations and delay are required in every branch; if one is missing or
     * of the wrong type, the method returns before anything starts.
     */
    private void startOngoingResults(String receivedMessage) {
        setFirstPoint(receivedMessage);
        JSONObject root = null;
        try {
            root = new JSONObject(receivedMessage);
            config = new CampaignConfig(context);
            // The branch is picked by substring on the raw text, and webtestURL is tested before
            // streamUrl. Example: a message with campaignName, iterations 3, delay 5, streamUrl,
            // videoduration 30 and streamRes set to JSON null lands in the stream branch with
            // streamRes left as Java null.
            if (receivedMessage.contains("webtestURL")) {
                config.campaignName = root.getString("campaignName");
                config.iterations = root.getInt("iterations");
                config.delay = root.getInt("delay");
                config.webtestURL = root.getString("webtestURL");
            } else if (receivedMessage.contains("streamUrl")) {
                config.campaignName = root.getString("campaignName");
                config.iterations = root.getInt("iterations");
                config.delay = root.getInt("delay");
                config.streamUrl = root.getString("streamUrl");
                config.streamRes = root.isNull("streamRes") ? null : root.getString("streamRes");
                config.videoduration = root.getInt("videoduration");
            } else {
                config.campaignName = root.getString("campaignName");
                config.iterations = root.getInt("iterations");
                config.delay = root.getInt("delay");
                config.callDuration = root.optInt("callDuration");
                config.phoneNumber = root.isNull("phoneNumber") ? null :
                        root.optString("phoneNumber");
                config.smsPhoneNumber = root.isNull("smsPhoneNumber") ? null :
                        root.getString("smsPhoneNumber");
                config.smsWaitDuration = root.optInt("smsWaitDuration");
                config.pingHost = root.isNull("pingHost") ? null :
                        root.getString("pingHost");
                config.pingPacketSize = root.optInt("pingPacketSize");
                config.ftpConnections = root.optInt("ftpConnections");
                config.ftpFileSize = root.optInt("ftpFileSize");
                config.ftpFilePath = root.isNull("ftpFilePath") ? null :
                        root.getString("ftpFilePath");
                config.ftpServer = root.isNull("ftpServer") ? null :
                        root.getString("ftpServer");
                config.ftpPassword = root.isNull("ftpPassword") ? null :
                        root.getString("ftpPassword");
                config.ftpUser = root.isNull("ftpUser") ? null :
                        root.getString("ftpUser");
                config.ftpStopTime = root.optInt("ftpStopTime");

                config.httpConnections = root.optInt("httpConnections");
                config.httpFileSize = root.optInt("httpFileSize");
                config.httpServer = root.isNull("httpServer") ? null :
                        root.getString("httpServer");
                config.httpsavePassword = root.optBoolean("httpsavePassword");

                config.httpUploadFileSize = root.optInt("httpUploadFileSize");
                config.httpFilePath = root.isNull("httpFilePath") ? null :
                        root.getString("httpFilePath");
                config.httpUser = root.isNull("httpUser") ? null :
                        root.getString("httpUser");
                config.httpPassword = root.isNull("httpPassword") ? null :
                        root.getString("httpPassword");
                config.httpUploadServer = root.isNull("httpUploadServer") ? null :
                        root.getString("httpUploadServer");
                config.httpStopTime = root.optInt("httpStopTime");

            }
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        try {
            if (config != null) {
                // isNull is checked first, so a message without nonstop skips this block rather
                // than throwing. The campaign name is saved before the non-stop flags, and
                // NonstoptestRequested is reset to false.
                if (!root.isNull("nonstop") && root.getBoolean("nonstop")) {
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                    SharedPreferences.Editor editor1 = preferences.edit();
                    editor1.putString("CampaignName", config.campaignName);
                    editor1.apply();

                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("Nonstoptest", true);
                    editor.putBoolean("NonstoptestRequested", false);
                    editor.apply();
                }

                Log.e("TEMPMESS1 " + receivedMessage);

                // The service is started before the results screen opens. From API 26 on,
                // startForegroundService is used, and the started service must then put itself in
                // the foreground.
                final Intent intent = new Intent(context, CallTestService.class)
                        .setAction("uk.co.talridor.rantcell.freeapppro.common.starttest")
                        .putExtra("uk.co.talridor.rantcell.freeapppro.common.extra.CONFIG", config)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TOP);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent);
                } else {
                    context.startService(intent);
                }
                android.util.Log.d("testing", "startTest: uk.co.talridor.rantcell.freeapppro.common.extra.CONFIG");
                // FLAG_ACTIVITY_NEW_TASK lets startActivity work when context is not an Activity.
                Intent activityIntent = new Intent(context, OngoingResultsActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(activityIntent);

                Intent startlistIntent = new Intent("Start nonstop test list");
                context.sendBroadcast(startlistIntent);

                Log.e("TEMPMESS2 " + receivedMessage);
            }
        } catch (Exception e) {
            // A failure after the service call has run leaves the test started even though the
            // rest of this block was skipped.
            Log.e("TEMPMESS3 " + receivedMessage);

            e.printStackTrace();
        }
    }

    /**
     * Writes the point into the static NewCampaignActivity.mLatLong, state shared with that
     * activity; a missing key leaves the previous value in place.
     */
    private void setFirstPoint(String receivedMessage) {
        LatLng setFirstPoint;
        JSONObject root;
        try {
            root = new JSONObject(receivedMessage);
            setFirstPoint = new LatLng(root.getDouble("firstpointlat"), root.getDouble("firstpointlong"));
            NewCampaignActivity.mLatLong = setFirstPoint;

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens NewCampaignActivity only when newcampaign is true; false or a missing key does
     * nothing.
     */
    private void startnewcampaign(String receivedMessage) {

        JSONObject bObject = null;
        try {
            bObject = new JSONObject(receivedMessage);
            if (bObject.getBoolean("newcampaign")) {
                Intent activityIntent = new Intent(context, NewCampaignActivity.class);
                activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(activityIntent);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private void setFloor(String receivedMessage) {
        String URL = "";
        JSONObject root;

        try {
            String IMAGE_AWS_DIR = "s3bucket_rantcell:";
            URL = ApplicationSettings.getPref("url_address", null) + "/service/indoormap";
            root = new JSONObject(receivedMessage);
            IMAGE_AWS_DIR = IMAGE_AWS_DIR + root.getString("email");
            JSONObject floorDetails = new JSONObject();
            floorDetails.put("getImageinformation", true);
            floorDetails.put("cEmail", root.getString("email"));
            floorDetails.put("cFloorId", root.getString("cFloorId"));
            floorDetails.put("placeName", root.getString("sFloor"));
            floorDetails.put("cLat", root.getString("lat"));
            floorDetails.put("cLong", root.getString("long"));
            if (!root.isNull("cFolderName")) {
                floorDetails.put("cFolderName", root.getString("cFolderName"));
            }

            // The download path depends on whether cImage contains the storage prefix joined with
            // this email. Example: email a@b gives s3bucket_rantcell:a@b, so a cImage of
            // s3bucket_rantcell:a@b/f.png goes to DownloadImage with the indoormap URL and the
            // floor details as JSON; any other cImage is passed to DownloadTask4 as is.
            if (root.getString("email") != null && root.getString("cImage").contains(IMAGE_AWS_DIR)) {
                new DownloadImage(context).execute(URL, floorDetails.toString());
            } else {
                new DownloadTask4(context).execute(root.getString("cImage"));

            }

            // These are written only after the download has begun. mapheight, mapwidth and
            // maprotate arrive as strings and are parsed to float. A non-numeric value throws
            // NumberFormatException, which is not caught here, so no preference is saved and the
            // exception reaches the handler in run.
            SharedPreferences.Editor editor1 = context.getSharedPreferences("Indoormap", Context.MODE_PRIVATE).edit();
            editor1.putString("latitude", root.getString("lat"));
            editor1.putString("longitude", root.getString("long"));
            editor1.putFloat("height", Float.parseFloat(root.getString("mapheight")));
            editor1.putFloat("width", Float.parseFloat(root.getString("mapwidth")));
            editor1.putFloat("bearing", Float.parseFloat(root.getString("maprotate")));
            editor1.putString("placename", root.getString("sFloor"));
            editor1.putString("floorid", root.getString("cFloorId"));

            editor1.putBoolean("defaultimage", true);
            editor1.apply();
            PreferenceManager.getDefaultSharedPreferences(context).getBoolean("IndoorPref", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {

        try {
            // Records status 1 under id 4 at start and 0 after a read failure; the loop below ends
            // only through an exception.
            db.updateBTStatus(4, 1);

            // Keep listening to the InputStream until an exception occurs
            try {
                while (true) {
                    // The stream is fetched again on each pass, and pending carries leftover bytes
                    // from one readMessage call into the next.
                    inputStream = bluetoothSocket.getInputStream();
                    final String receivedMessage = SendReceiveClass.readMessage(inputStream, pending);
                    // A message read after the socket reports disconnected is dropped, but the
                    // loop keeps reading.
                    if (bluetoothSocket.isConnected()) {
                        try {
                            Log.e("TEMPMESS " + receivedMessage);

                            // Only the first matching key counts, so order matters: a message
                            // holding both cFloorId and campaignName is treated as a floor
                            // message, and idlemode is tested before surveylat. An empty message
                            // matches nothing and is skipped.
                            if (!receivedMessage.equals("") && receivedMessage.contains("cFloorId")) {

                                setFloor(receivedMessage);
                            } else if (!receivedMessage.equals("") && receivedMessage.contains("newcampaign")) {
                                startnewcampaign(receivedMessage);
                            } else if (!receivedMessage.equals("") && receivedMessage.contains("campaignName")) {
                                startOngoingResults(receivedMessage);
                            } else if (!receivedMessage.equals("") && receivedMessage.contains("markerpoints")) {
                                setMarkerPoints(receivedMessage);
                            } else if (!receivedMessage.equals("") && receivedMessage.contains("abortrequest")) {
                                sendabortrequest(receivedMessage);
                            } else if (!receivedMessage.equals("") && receivedMessage.contains("idlemode")) {
                                sendsurvey(receivedMessage);
                            } else if (!receivedMessage.equals("") && receivedMessage.contains("surveylat")) {
                                sendsurveypoints(receivedMessage);
                            } else if (!receivedMessage.equals("") && receivedMessage.contains("surveystop")) {
                                sendsurveyabort(receivedMessage);
                            } else if (!receivedMessage.equals("") && receivedMessage.contains("abortnonstop")) {
                                sendnonstopabort(receivedMessage);
                            }


                        } catch (Exception e) {

                            // Any error inside one handler, checked or not, is printed and the
                            // loop moves on to the next message.
                            e.printStackTrace();
                        }
                    }
                }
            } catch (IOException e) {

                // A read failure ends the link. Three broadcasts and the static
                // IndoorSyncActivity.channel4state report NOT CONNECTED, and the socket and
                // streams are closed.
                Intent tIntent = new Intent("statusbox4");
                tIntent.putExtra("statebox4", "NOT CONNECTED");
                context.sendBroadcast(tIntent);

                Intent tIntent2 = new Intent("statusbox4camp");
                tIntent2.putExtra("statebox4", "NOT CONNECTED");
                context.sendBroadcast(tIntent2);

                IndoorSyncActivity.channel4state = "NOT CONNECTED";
                Intent intent = new Intent("cstatus4");
                intent.putExtra("state4", "NOT CONNECTED");
                context.sendBroadcast(intent);
                db.updateBTStatus(4, 0);
                resetConnection();
            }
        } catch (Exception ignored) {

        } finally {
            // Any other exception leaves the loop without the disconnect broadcasts, but the
            // database is still closed here.
            if (db != null) db.closeDatabase();
        }
    }

    /**
     * The field is read once into a local, so the null check and the write use the same stream
     * even if resetConnection clears the field meanwhile. After a failed constructor or a reset
     * the bytes are dropped. Write errors are only printed, so callers learn of no failure.
     */
    public void write(byte[] bytes) {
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
     * The test name falls back to UNTITLED when idlemode is missing or the JSON is bad, and the
     * survey starts either way. The service and SurveyModeActivity get the same name.
     */
    private void sendsurvey(String receivedMessage) {
        String Surveymessagetestname = "UNTITLED";
        JSONObject root1;
        try {
            root1 = new JSONObject(receivedMessage);
            Surveymessagetestname = root1.getString("idlemode");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final Intent intent = new Intent(context, SurveyService.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("testname", Surveymessagetestname);
        intent.putExtra("isIndoor", false);
        intent.putExtra("isSsv", false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
        Intent surveyIntent = new Intent(context, SurveyModeActivity.class);
        surveyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        surveyIntent.putExtra("testname", Surveymessagetestname);
        context.startActivity(surveyIntent);
    }

    /**
     * Closes input, output and socket in that order, ignoring close errors, and clears each field
     * so a second call skips what is already gone. Closing the socket also ends any read blocked
     * on it in another thread.
     */
    public void resetConnection() {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (Exception ignored) {
            }
            inputStream = null;
        }

        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (Exception ignored) {
            }
            outputStream = null;
        }

        if (bluetoothSocket != null) {
            try {
                bluetoothSocket.close();
            } catch (Exception ignored) {
            }
            bluetoothSocket = null;
        }
    }
}
