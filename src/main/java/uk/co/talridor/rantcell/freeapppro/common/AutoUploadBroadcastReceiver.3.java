package uk.co.talridor.rantcell.freeapppro.common;

import android.app.ActivityManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;

import androidx.legacy.content.WakefulBroadcastReceiver;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.net.ftp.FTPClient;
import uk.co.talridor.rantcell.freeapppro.common.service.Database;
import uk.co.talridor.rantcell.freeapppro.common.utils.AppDetails;
import uk.co.talridor.rantcell.freeapppro.common.utils.S3Upload;

public class AutoUploadBroadcastReceiver extends WakefulBroadcastReceiver {
    int serverResponseCode = 0;
    private String mDbName;
    public static BufferedWriter out;
    private AlarmManagerBroadcastReceiver alarm;
    public static Context rContext;
    // upload thread class
    private UploadThread mUploadThread = null;
    private UploadThreadRow mUploadThreadrow = null;
    private UploadHandoverDetails mUploadHandoverDetails = null;

    public static class NewDBItem {
        private final Context context;
        String dbName;
        String campName;

        public NewDBItem(Context context, String dbName, String campName) {
            this.context = context;
            this.dbName = dbName;
            this.campName = campName;
        }

        public String getCampName() {
            return campName;
        }

        public String getDbName() {
            return dbName;
        }

        public void setCampName(String campName) {
            this.campName = campName;
        }

        public void setDbName(String dbName) {
            this.dbName = dbName;
        }
    }

    public void writeToFile(String data) {
        try {
            File exDir = rContext.getApplicationContext().getExternalCacheDir();
            if (exDir.canWrite()) {
                File file = null;
                file = new File(exDir, "RantcellLogs" + ".txt");
                FileWriter fw = new FileWriter(file, true);
                out = new BufferedWriter(fw);
                Calendar calendar = Calendar.getInstance();
                int month = calendar.get(Calendar.MONTH) + 1;
                int year = calendar.get(Calendar.YEAR);

                int day = calendar.get(Calendar.DAY_OF_MONTH);
                int hour = calendar.get(Calendar.HOUR);
                if (hour == 0) {
                    hour = 12;
                }
                int minute = calendar.get(Calendar.MINUTE);
                int second = calendar.get(Calendar.SECOND);
                int ampm = calendar.get(Calendar.AM_PM);



                String stringtowrite = ("Logged at" + day + "/" + month
                        + "/" + year + "- Time :" + hour + ":"
                        + minute + ":" + second + " :" + (ampm==0?"AM":"PM") + "\n");
                stringtowrite = stringtowrite + data + "\n";
                out.write(stringtowrite);
                out.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private int getPhoneType(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getPhoneType();
    }


    private String getDeviceId(Context context) {
        String deviceId = "";
        deviceId = new AppDetails(context).getAndroidID();
        return deviceId;
    }
    private String getDeviceId() {
        String deviceId = "";
        deviceId = new AppDetails(mContext).getAndroidID();
        return deviceId;
    }

    public String getAppVersion(Context context) {
        String version = null;
        try {
        version = context.getPackageManager().getPackageInfo(context.getPackageName(),
      0).versionName;
        } catch (PackageManager.NameNotFoundException except) {
        except.printStackTrace();
        }
        return version;
  }

    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }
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
    public boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);


        List<ActivityManager.RunningTaskInfo> services = manager.getRunningTasks(Integer.MAX_VALUE);

        boolean isRunning = false;
        for (int i = 0; i < services.size(); i++) {
            String className = services.get(i).topActivity.toString();

            if (className.contains("CampaignListActivity")) {
                isRunning = true;
            }
        }
        return isRunning;
    }

    public int uploadFile(String sourceFileUri) {
        int maxBufferSize = 1 * 1024 * 1024;
        String boundary = "*****";
        String lineEnd = "\r\n";
        int bytesRead, bytesAvailable, bufferSize;
        String twoHyphens1 = "--";
        byte[] buffer;


        InputStream inputStream;
        DataOutputStream outputStream;

        File sourceFile = new File(sourceFileUri);

        if (sourceFile.isFile()) {
            try {
                inputStream = new FileInputStream(sourceFile);
                URL url = new URL(upLoadServerUri);

                HttpURLConnection conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                // Allow Inputs & Outputs
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setUseCaches(false);

                // Set HTTP method to POST
                conn.setRequestMethod("POST");

                conn.setRequestProperty("Connection", "Keep-Alive");
                conn.setRequestProperty("ENCTYPE", "multipart/form-data");
                conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                conn.setRequestProperty("uploaded_file", sourceFileUri);

                outputStream = new DataOutputStream(conn.getOutputStream());
                outputStream.writeBytes(twoHyphens1 + boundary + lineEnd);
                String filecontent = "Content-Disposition: form-data; name=" + sourceFileUri + ";filename=" + sourceFileUri + lineEnd;
                outputStream.writeBytes(filecontent);
                outputStream.writeBytes(lineEnd);

                bytesAvailable = inputStream.available();
                bufferSize = Math.min(bytesAvailable, maxBufferSize);
                buffer = new byte[bufferSize];
                bytesRead = inputStream.read(buffer, 0, bufferSize);

                while (bytesRead > 0) {
                    outputStream.write(buffer, 0, bufferSize);
                    bytesAvailable = inputStream.available();
                    bufferSize = Math.min(bytesAvailable, maxBufferSize);
                    bytesRead = inputStream.read(buffer, 0, bufferSize);
                }

                outputStream.writeBytes(lineEnd);
                outputStream.writeBytes(twoHyphens1 + boundary + twoHyphens1 + lineEnd);

                serverResponseCode = conn.getResponseCode();

                android.util.Log.i("uploadFile", "HTTP Response is : "
                        + conn.getResponseMessage() + ": " + serverResponseCode);

                inputStream.close();
                outputStream.flush();
                outputStream.close();
            } catch (MalformedURLException ex) {
                ex.printStackTrace();
                android.util.Log.e("Upload file to server", "error: " + ex.getMessage(), ex);
            } catch (Exception e) {
                e.printStackTrace();
                android.util.Log.i("error", "Upload file to server Exception" + e.getMessage(), e);
            }

        } else {
            android.util.Log.i("error", "\"Source File not exist :\"");
            return 0;
        }


        return serverResponseCode;
    }
    String upLoadServerUri = null;
    public String zip(String _files, String zipFileName) {
        BufferedInputStream origin = null;
        FileOutputStream dest ;
        try {
            dest = new FileOutputStream(zipFileName);
            writeToFile("zip Fileoutputstream" + dest);
            ZipOutputStream out = new ZipOutputStream(
                    new BufferedOutputStream(dest));
            writeToFile("ZipOutputStream" + out);
            byte data[] = new byte[1024];
                android.util.Log.v("Compress", "Adding: " + _files);
                FileInputStream fi = new FileInputStream(_files);
                writeToFile("zip Fileoutputstream" + fi);
                origin = new BufferedInputStream(fi, 1024);
                writeToFile("origin  " + origin);
                ZipEntry entry = new ZipEntry(_files.substring(_files.lastIndexOf("/") + 1));
                writeToFile("zip entry  " + entry);
                out.putNextEntry(entry);
                int count;

                while ((count = origin.read(data, 0, 1024)) != -1) {

                    out.write(data, 0, count);
                }
                origin.close();
                out.close();
        } catch (Exception e) {
            e.printStackTrace();
            writeToFile("zip  Exception error" + e.toString());
        }
        writeToFile("zip  entryvalue" + origin);
        return String.valueOf(origin);
    }


    private void checkIfDataIsCompletelyUploaded(Database database) {
        if (database != null) {
            Cursor campaignCursor = database.getConfigCursor();
            String currentStatus = database.getCampaignStatus(campaignCursor);
            List<ContentValues> failedStreamCampaignEvents = database.getAllStreamCampaignEventsFailed(database);
            int failedStreamCampaignEventsSize = failedStreamCampaignEvents != null ? failedStreamCampaignEvents.size() : 0;
            List<ContentValues> failedCampaignEvents = database.getAllCampaignEventsFailed(database);
            int failedCampaignEventSize = failedCampaignEvents != null ? failedCampaignEvents.size() : 0;
            List<ContentValues> failedCampaignEventsRow = database.getAllCampaignEventsFailedRow(database);
            int failedCampaignEventSizeRow = failedCampaignEventsRow != null ? failedCampaignEventsRow.size() : 0;

            int failedHandOverDataSize = database.getHandoverData(true).size();
            if (failedCampaignEventSize <= 0
                    && failedCampaignEventSizeRow <= 0
                    && failedHandOverDataSize <= 0
                    && failedStreamCampaignEventsSize <= 0) {
                updateTestStatus(currentStatus, database);
                shutdownAllUploadThreads();
            } else {
                if (failedHandOverDataSize == 0) {
                    if (mUploadHandoverDetails != null) {
                        mUploadHandoverDetails.shutDown();
                    }
                }
                if (failedCampaignEventSizeRow == 0) {
                    if (mUploadThreadrow != null) {
                        mUploadThreadrow.shutdown();
                    }
                }
                if (failedCampaignEventSize == 0
                        && failedStreamCampaignEventsSize == 0) {
                    if (mUploadThread != null) {
                        mUploadThread.shutdown();
                    }
                }
                android.util.Log.d("AutoUploadBroadcastRece", "checkIfDataIsCompletelyUploaded: ");
                writeToFile("MANUAL UPLOAD chunk task.Still Data is there in failed Array.Closing task");
            }
            if (campaignCursor != null) {
                campaignCursor.close();
            }

        }
    }

    private void updateTestStatus(String campStatus, Database database) {
        if (database != null) {
            android.util.Log.d("AutoUploadBroadcastRece", "updateTestStatus: " + campStatus);
            if (campStatus.equalsIgnoreCase("COMPLETED") || campStatus.equalsIgnoreCase("UPLOAD_FAILED")) {
                writeToFile("UPLOAD :: failed upload is empty .So changed status to Completed/uploaded");
                database.setCampaignStatus(Database.TestStatus.UPLOADED);
                long alaramtimer = System.currentTimeMillis() + 100L;
                alarm.setOnetimeTimerForReload(mContext, String.valueOf((alaramtimer)));
            }
            if (campStatus.equalsIgnoreCase("ABORTED") || campStatus.equalsIgnoreCase("EXECUTING") || campStatus.equalsIgnoreCase("ABORTED_UPLOAD_FAILED")) {
                writeToFile("UPLOAD :: failed upload is empty .So changed status to Aborted/uploaded");
                database.setCampaignStatus(Database.TestStatus.ABORTED_UPLOADED);
                long alaramtimer = System.currentTimeMillis() + 100L;
                alarm.setOnetimeTimerForReload(mContext, String.valueOf((alaramtimer)));
                android.util.Log.d("AutoUploadBroadcastRece", "updateTestStatus: "+alarm);
            }
        }
    }

    private void shutdownAllUploadThreads() {
        if (mUploadHandoverDetails != null) {
            mUploadHandoverDetails.shutDown();
        }
        if (mUploadThreadrow != null) {
            mUploadThreadrow.shutdown();
        }
        if (mUploadThread != null) {
            mUploadThread.shutdown();
        }
    }

    // Uploads the snapshot images of this device to S3 in the background
    public void uploadtos3(Context context) {
        final class uploadtos3 extends AsyncTask<Void, Void, String> {
            @Override
            protected String doInBackground(Void... params) {
                Log.e("MasterThread : run : Going to upload file as part of cleanup : ");
                String deviceId = new AppDetails(mContext).getAndroidID();
                if (deviceId.isEmpty()) {
                    deviceId = ApplicationSettings.getPref("null", "empty");
                }
                String snapDirectory = mContext.getApplicationContext().getCacheDir()
                        .getParentFile().toString() + "/snapimages/";
                File snapFolder = new File(snapDirectory);
                if (snapFolder.exists()) {
                    final String fileFilter = deviceId;
                    File[] snapFiles = snapFolder.listFiles(new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String name) {
                            return name.contains(fileFilter);
                        }
                    });
                    if (snapFiles != null && snapFiles.length > 0) {
                        for (File snapFile : snapFiles) {
                            new Thread(new S3Upload(snapFile.getPath(), mContext, "", "", "", 21)).start();
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(String result) {

            }
        }
        new uploadtos3().execute();
    }

    @Override
    public void onReceive(Context context, Intent intent) {

    }

    private static int retryvalue = 0, rowintialvalue = 0, rowfinalvalue = 0, rowfinalvaluerow = 0, rowintialvaluerow = 0, retryvaluerow = 0;
    private static int handoverStartRow = 0;
    private static int handoverEndRow = 0;
    private static int retryHandover = 0;

    public class UploadThreadRow extends Thread {
        private final Context context;
        String mDbName;
        private boolean bLooprow = true;

        public UploadThreadRow(Context context, String dbName) {
            this.context = context;
            this.mDbName = dbName;
        }

        public void run() {
            while (bLooprow) {
                try {
                    Thread.sleep(180); // time to sleep in milliseconds
                    uploadDynamicEventsRow(this.context, mDbName);
                } catch (InterruptedException excep) {
                    writeToFile("AUTO upload interuppted exception " + excep.toString());
                    bLooprow = false;
                } catch (Exception excep) {
                    writeToFile("AUTO upload exception " + excep.toString());
                }
            }
        }
        public void shutdown() {
            bLooprow = false;
            rowintialvalue = rowfinalvalue = rowintialvaluerow = rowfinalvaluerow = retryvalue = retryvaluerow = 0;
        }
    }

    public class UploadThread extends Thread {

        private final Context context;
        String mDbName;
        private boolean bLoop = true;

        public UploadThread(Context context, String dbName) {
            this.context = context;
            this.mDbName = dbName;
        }

        public void run() {
            while (bLoop) {
                try {
                    Thread.sleep(180); // time to sleep in milliseconds
                    uploadDynamicEvents(this.context, mDbName);
                } catch (InterruptedException excep) {
                    writeToFile("AUTO upload interuppted exception " + excep.toString());
                    bLoop = false;
                } catch (Exception excep) {
                    writeToFile("AUTO upload exception " + excep.toString());
                }
            }
        }

        public void shutdown() {
            bLoop = false;
            rowintialvalue = rowfinalvalue = rowintialvaluerow =
                    rowfinalvaluerow = retryvalue = retryvaluerow = 0;
        }
    }

    Context mContext;
    private static class UploadHandoverDetails extends Thread {

        private final Context context;
        private final String dbName;
        private boolean allowLooping = true;

        public UploadHandoverDetails(Context context, String dbName) {
            this.context = context;
            this.dbName = dbName;
        }

        @Override
        public void run() {
            while (allowLooping) {
                try {
                    Thread.sleep(5000); // time to sleep in milliseconds
                    uploadHandoverData(this, context, dbName);
                } catch (InterruptedException e) {
                    allowLooping = false;
                    handoverStartRow = 0;
                    handoverEndRow = 0;
                    retryHandover = 0;
                } catch (Exception e) {
                    android.util.Log.d("AutoUploadBroadcastRece", "run: " + e.getMessage());
                }
            }
        }

        public void shutDown() {
            allowLooping = false;
            handoverStartRow = 0;
            handoverEndRow = 0;
            retryHandover = 0;
        }
    }
    class UploadAutoLogs extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... args) {
            SimpleDateFormat s = new SimpleDateFormat("ddMMyyyy_HH.mm", Locale.UK);
            String format = s.format(new Date());
            String filename = "";
            String server = "";
            String ftpUserName = "";
            String ftpPassword = "";
            try {
                FTPClient ftp = null;
                ftp = new FTPClient();
                filename = "/RantcellLogs.zip";
                server = "203.0.113.5";
                ftpUserName = "FTP_USERNAME";
                ftpPassword = "FTP_PASSWORD";
                String file = Environment.getExternalStorageDirectory().getAbsolutePath() + filename;
                ftp.connect(server);
                if (ftp.login(ftpUserName, ftpPassword)) {
                    ftp.enterLocalPassiveMode();
                    ftp.setFileType(ftp.BINARY_FILE_TYPE);
                    InputStream in = new FileInputStream(file);
                    boolean result = ftp.storeFile("/RantcellAppLogs/RantcellLogs_" + getDeviceId() + "_" + format + ".zip", in);
                    in.close();
                    if (result) {
                        android.util.Log.v("upload result", "succeeded");
                    }
                    ftp.logout();
                    ftp.disconnect();
                }
            } catch (Exception e) {
                e.printStackTrace();
                android.util.Log.v("upload result", "error" + e);
                writeToFile("upload logs exception" + e.toString());
            }
            return null;
        }

        protected void onPostExecute() {

        }
    }

    private class ReadDbTask extends AsyncTask<String, Void, List<NewDBItem>> {
        Context mContext;

        public ReadDbTask(Context context) {
            this.mContext = context;
        }

        @Override
        protected List<NewDBItem> doInBackground(String... params) {
            return null;
        }

    }
}
