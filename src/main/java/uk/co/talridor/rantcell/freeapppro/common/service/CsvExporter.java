/*
 * Runs a CSV export on a background thread: it empties the external cache directory, opens the
 * named database, reads the campaign config, and lets each CsvWriters entry that applies to that
 * config write its own file there. Per-test-type results and network parameters are loaded once
 * and passed to every writer, along with the progress listener, whose step total is set before
 * writing starts. The written files go as URIs to a multiple-send chooser whose subject holds the
 * app version and campaign name. Any exception is logged and an error toast is posted through a
 * Handler, and the cursor and database, once opened, are closed in a finally block.
 */
package uk.co.talridor.rantcell.freeapppro.common.service;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.co.talridor.rantcell.freeapppro.common.Log;
import uk.co.talridor.rantcell.freeapppro.common.R;

public class CsvExporter extends Thread {

    private static final String TAG = "CsvExporter";

    private final String mDbName;
    private final String mCampaignName;
    private final Handler mHandler;
    private final Database.CsvProgressListener mProgressListener;
    /**
     * External cache directory; each export clears it first, so files from earlier exports are
     * removed before new ones are written.
     */
    private final File CSV_DIR;
    /**
     * Static, so each new exporter replaces the context seen by every instance.
     */
    private static Context mContext;
    public static BufferedWriter out;


    public CsvExporter(Context context, String databaseName, String campaignName,
                       Database.CsvProgressListener listener) {

        super("CsvExporter");
        mContext = context;
        mDbName = databaseName;
        mCampaignName = campaignName;
        // A Handler built without a Looper binds to the constructing thread's looper, so the
        // constructor must run on a thread that has one for the error toast to be posted there.
        mHandler = new Handler();
        mProgressListener = listener;
        CSV_DIR = context.getExternalCacheDir();

    }

    /**
     * Avoids repeating the maker when the model already starts with it, e.g. manufacturer "Google"
     * and model "Google Pixel" give "Google Pixel", while "samsung" and "SM-G960F" give "Samsung
     * SM-G960F"; the prefix test is case-sensitive.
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
     * Null or empty input gives ""; only the first character is upper-cased, so "motorola" becomes
     * "Motorola" and the rest is left as it is.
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
        Database db = null;
        Cursor configCursor = null;
        try {
            deleteFilesinCSVDir();
            db = Database.openDatabase(mContext, mDbName);

            configCursor = db.getConfigCursor();

            CampaignConfig config = Database.getCampaignConfig(configCursor);

            // The %< flags reuse the same date argument for date, hour, minute and second, giving
            // a name_yyyy-MM-dd_HH.mm.ss_ prefix; the null locale turns off locale-specific
            // formatting.
            String prefix = String.format((java.util.Locale) null, "%s_%tF_%<tH.%<tM.%<tS_", config.campaignName,
                    Database.getCampaignDate(configCursor));

            ArrayList<Uri> uris = new ArrayList<Uri>();
            List<CsvWriters> concreteWriters = new ArrayList<CsvWriters>();

            writeToFile("Export :- writting the csv file in array");

            // Only writers whose file applies to this config are kept and counted; the listener's
            // maximum is one more than their combined steps.
            int total = 0;
            for (CsvWriters writer : CsvWriters.values()) {
                if (writer.hasCsvFile(config)) {
                    concreteWriters.add(writer);
                    total += writer.getTotalSteps();
                }
            }

            mProgressListener.setMaxSteps(total + 1);
            // This inner try makes sure finished() is called even when a writer throws, before the
            // outer catch shows the error toast.
            try {
                mProgressListener.setMessageId(R.string.csv_progress_results);
                mProgressListener.setMax(-1);

                Map<CampaignConfig.TestType, Database.Results> resultsMap = getResultsMap(db);
                Database.NetParams netParams = new Database.NetParams(db);
                writeToFile("Export:- getting the values from netparams" + netParams);
                for (CsvWriters writer : concreteWriters) {
                    Log.d("csvWriter: " + writer);
                    writeToFile("Export:- csv writter " + writer);
                    File file = new File(CSV_DIR, prefix + writer.getFileName());
                    // Removes any file of the same name first; the delete result is only logged.
                    android.util.Log.d(TAG, "run: " + file.delete());
                    Writer csvWriter = new BufferedWriter(new FileWriter(file), 8192);
                    try {
                        // The URI is added only after writeCsv returns, so a writer that throws
                        // leaves its file unshared and ends the whole export.
                        writer.writeCsv(csvWriter, db, resultsMap, configCursor, netParams,
                                mProgressListener);
                        // From Android N onward, content URIs from the FileProvider with this
                        // authority are used for sharing. Older releases use plain file URIs.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            uris.add(FileProvider.getUriForFile(mContext,
                                    "uk.co.talridor.rantcell.freeapppro.provider", file));
                        } else {
                            uris.add(Uri.fromFile(file));
                        }

                        csvWriter.flush();
                    } finally {
                        csvWriter.close();
                    }
                }
            } finally {
                mProgressListener.finished();
            }

            Log.d("CsvExporter: uris: " + uris.toString());

            // Reached only when every applicable writer finished without throwing.
            invokeEmail(uris);

        } catch (Exception e) {
            Log.e(e.getMessage(), e);
            writeToFile("Export:- first Exception :- " + e);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mContext, R.string.generic_error, Toast.LENGTH_LONG).show();
                }
            });
        } finally {
            if (configCursor != null) {
                configCursor.close();
            }
            if (db != null) {
                db.closeDatabase();
            }

        }
    }

    /**
     * listFiles returns null when the directory is missing or cannot be read, so nothing is
     * deleted then; failures are logged and not rethrown, so the export continues.
     */
    private void deleteFilesinCSVDir() {
        try {
            if (CSV_DIR.listFiles() != null) {
                if (CSV_DIR.listFiles().length > 0) {
                    File[] filesInDir = CSV_DIR.listFiles();
                    for (File file : filesInDir) {
                        file.delete();
                    }
                }
            }
        } catch (Exception e) {
            Log.e(e.getMessage(), e);
            writeToFile("Export:-error occurred while deleting" + e);
        }
    }

    /**
     * Test types for which the database returns null are left out, so writers find only the types
     * that have results.
     */
    private Map<CampaignConfig.TestType, Database.Results> getResultsMap(Database db) {
        Map<CampaignConfig.TestType, Database.Results> resultsMap =
                new HashMap<CampaignConfig.TestType, Database.Results>();
        for (CampaignConfig.TestType type : CampaignConfig.TestType.values()) {
            Database.Results results = db.getResults(type);
            if (results != null) {
                resultsMap.put(type, results);
            }
        }
        return resultsMap;
    }


    private void invokeEmail(ArrayList<Uri> uris) {

        PackageManager manager = mContext.getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(
                    mContext.getPackageName(), 0);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The version name is read from the app's own package info and used in the email subject.
        String versionName = info.versionName;

        Intent email =
                new Intent(Intent.ACTION_SEND_MULTIPLE)
                        .setType("text/csv")
                        .putExtra(
                                Intent.EXTRA_SUBJECT,
                                mContext.getString(R.string.email_subject_format,
                                        mContext.getString(R.string.enterprise_app_name) + " " +
                                                versionName,
                                        mCampaignName))
                        .putParcelableArrayListExtra(
                                Intent.EXTRA_STREAM,
                                uris
                        );

        // Lets the receiving app read the content URIs from the FileProvider; setFlags replaces
        // any flags already on the intent.
        email.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        mContext.startActivity(Intent.createChooser(email, null));
    }

    /**
     * Takes diagnostic messages from the export steps; the body is empty, so these calls record
     * nothing.
     */
    public void writeToFile(String data) {
    }
}
