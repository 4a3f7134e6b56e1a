/*
 * Exports a campaign database to CSV files in the app's private files directory and, on Android
 * 8.0 and later, sends each file by FTP. The thread's run method clears that directory and opens
 * the database and its config cursor. It picks the CsvWriters that apply to the campaign, loads
 * the results and network parameters once, and writes one file per writer. Each finished file name
 * goes to uploadtos3, which starts the FTP transfer off this thread; on older versions only the
 * file URIs are collected. Errors are shown as a toast through the Handler made in the
 * constructor.
 */
package uk.co.talridor.rantcell.freeapppro.common.service;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.co.talridor.rantcell.freeapppro.common.ApplicationSettings;
import uk.co.talridor.rantcell.freeapppro.common.Log;
import uk.co.talridor.rantcell.freeapppro.common.R;

public class CSVtoS3 extends Thread {

  private static final String TAG = "CsvExporter";

  static String megronFtpHostName = "203.0.113.10";
  static String megronFtpUserName = "FTP_USERNAME";
  static String megronFtpPassword = "FTP_PASSWORD";
  /**
   * Read once when the class is initialised, so a later change to the preference is not seen while
   * the class stays loaded.
   */
  static String neo2FtpHostName = ApplicationSettings.getPref("neo2FtpHostName", "203.0.113.10");


  public static BufferedWriter out;


  /**
   * Static, so each new exporter replaces it; the static uploadtos3 reads it when it builds the
   * FTP client.
   */
  private static Context mContext;
  private final String mDbName;
  private final String mCampaignName;
  private final Handler mHandler;
  private final File CSV_DIR;

  static String neo2FtpUserName = "FTP_USERNAME";
  static String neo2FtpPassword = "FTP_PASSWORD";
  /**
   * Creates a new exporter thread.
   *
   * @param context      the context used by this thread
   * @param databaseName the database used in this thread
   * @param campaignName the campaign name used in the e-mail subject
   */
  public CSVtoS3(Context context,
                          String databaseName, String campaignName) {
    super(TAG);
    mContext = context;
    mDbName = databaseName;
    mCampaignName = campaignName;
    // The no-argument Handler binds to the constructing thread's Looper, so the exporter must be
    // built on a thread that has one, such as the main thread.
    mHandler = new Handler();
    CSV_DIR = context.getFilesDir();
  }


  /**
   * The prefix check is case-sensitive: a model that repeats the maker's name is used alone,
   * otherwise the capitalised maker is placed before the model.
   */
  public static String getDeviceName() {
    String manufacturer = Build.MANUFACTURER;
    String model = Build.MODEL;
    if (model.startsWith(manufacturer)) {
      return capitalize(model);
    } else {
      return capitalize(manufacturer) + " " + model;
    }
  }

  /**
   * Returns "" for null or empty input and only ever changes the first character.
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


  @Override
  public void run() {
    Cursor config = null;
    Database db = null;
    try {


      // Every file directly under the files directory is removed, not only earlier CSVs, so the
      // directory holds just this run's output.
      deleteFilesinCSVDir();

      // Create the necessary objects

      db = Database.openDatabase(mContext, mDbName);
      config = db.getConfigCursor();
      CampaignConfig cfg = Database.getCampaignConfig(config);
      // A null locale gives unlocalised digits, and %<t reuses the one date argument, giving
      // "<campaign>_<yyyy-MM-dd>_<HH.mm.ss>_" with each writer's file name appended.
      String outFile = String.format((java.util.Locale) null, "%s_%tF_%<tH.%<tM.%<tS_", cfg.campaignName,
              Database.getCampaignDate(config));
      ArrayList<Uri> uris = new ArrayList<>();

      List<CsvWriters> csvWriterArray = new ArrayList<>();

      writeToFile("Export :- writting the csv file in array");
      for (CsvWriters csvWriter : CsvWriters.values()) {
        if (csvWriter.hasCsvFile(cfg)) {
          csvWriterArray.add(csvWriter);
          csvWriter.getTotalSteps();
        }
      }
      // Loaded once and shared by every writer, so the database is not queried again for each
      // file.
      final Map<CampaignConfig.TestType, Database.Results> resultsMap = getResultsMap(db);
      final Database.NetParams netParams = new Database.NetParams(db);

      writeToFile("Export:- getting the values from netparams" + netParams);

      for (CsvWriters csvWriter : csvWriterArray) {
        Log.d("csvWriter: " + csvWriter);
        writeToFile("Export:- csv writter " + csvWriter);
        final File csvFile = new File(CSV_DIR, outFile + csvWriter.getFileName());
        // Removes any same-named file first; delete returns false when none exists, and that
        // result is only logged.
        boolean del = csvFile.delete();

        android.util.Log.d(TAG, "run: " + del);

        // The try-with-resources closes the writer before the next writer starts, and the flush
        // beforehand means the data is on disk before the upload is queued.
        try (Writer out = new BufferedWriter(
                new FileWriter(csvFile), 8192)) {

          csvWriter.writeCsv(out, db, resultsMap, config, netParams, null);
          out.flush();

          // Newer devices upload the file; older ones only collect its URI
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Only the bare name is passed; the uploader gets the directory context through the
            // static mContext.
            uploadtos3(csvFile.getName());
          } else {
            uris.add(Uri.fromFile(csvFile));
          }


        }


      }


      Log.d(TAG + ": uris: " + uris.toString());


    } catch (final Exception ex) {
      Log.e(ex.getMessage(), ex);
      writeToFile("Export:-" + " first " + "Exception :- " + ex);
      mHandler.post(new Runnable() {
        @Override
        public void run() {
          Toast.makeText(mContext, R.string.generic_error, Toast.LENGTH_LONG).show();
        }
      });
    } finally {
      // Clean up
      if (config != null) {
        config.close();
      }
      if (db != null) {
        db.closeDatabase();
      }
    }
  }

  /**
   * Returns at once: a local AsyncTask starts yet another thread for the FTP client on port 21
   * with the static neo2 settings.
   */
  public static void uploadtos3(final String finalOutFile) {


    final class uploadtos3 extends AsyncTask<Void, Void, String> {

      @Override
      protected void onPreExecute() {

      }

      @Override
      protected String doInBackground(Void... voids) {



        Log.e("MasterThread : run : Going to upload file as part of cleanup : ");
        Thread myThread = null;

        // Names without ".csv" are skipped silently and nothing is sent for them.
        if (finalOutFile.contains(".csv")) {
          myThread = new Thread(new MyFTPClient(finalOutFile, mContext, neo2FtpHostName, neo2FtpUserName, neo2FtpPassword, 21));
          myThread.start();
        }

        return null;

      }

      @Override
      protected void onPostExecute(String s) {

      }
    }
    new uploadtos3().execute();

  }

  /*
    Deletes the existing files from the CSV directory.
 */
  private void deleteFilesinCSVDir() {
    try {
      File[] files = null;
      // listFiles returns null when the path is not a readable directory, so it is checked before
      // looping.
      if (CSV_DIR.listFiles() != null && CSV_DIR.listFiles().length > 0) {
        files = CSV_DIR.listFiles();
        for (File file : files) {
          file.delete();
        }

      }

    } catch (Exception ex) {
      Log.e(ex.getMessage(), ex);
      writeToFile("Export:-" + "error occurred while deleting" + ex);
    }
  }

  /**
   * Test types with null results are left out, so lookups for them in the map give null.
   */
  private Map<CampaignConfig.TestType, Database.Results> getResultsMap(Database db) {
    Map<CampaignConfig.TestType, Database.Results> map = new HashMap<>();
    for (CampaignConfig.TestType t : CampaignConfig.TestType.values()) {
      Database.Results results = db.getResults(t);
      if (results != null) {
        map.put(t, results);
      }
    }
    return map;
  }

  /**
   * Builds a send-multiple chooser for the CSV URIs, with a subject made from the app name, its
   * version name and the campaign name, and grants read access to the chosen app.
   */
  private void invokeEmail(ArrayList<Uri> uris) {
    PackageManager pm = mContext.getPackageManager();
    PackageInfo pInfo = null;

    try {
      pInfo = pm.getPackageInfo(mContext.getPackageName(), 0);
    } catch (PackageManager.NameNotFoundException e1) {
      e1.printStackTrace();
    }
    String version_name = pInfo.versionName;

    Intent i = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/csv")
            .putExtra(Intent.EXTRA_SUBJECT, mContext.getString(R.string.email_subject_format,
                    mContext.getString(R.string.enterprise_app_name) + " " + version_name, mCampaignName))
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

    i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

    mContext.startActivity(Intent.createChooser(i, null));
  }

  public void writeToFile(String data) {
  }
}
