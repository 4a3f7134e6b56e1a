/*
 * Looks up radio band details for a network type and downlink ARFCN in a SQLite table shipped as
 * the asset data.sqlite. getBandData is the entry point. When the copy under PrivateFiles in the
 * app's data directory exists and UtilsFunction.isOldApp is true, it queries that copy directly;
 * otherwise it goes through openBandDb, which first copies the asset there with copy. queryDb
 * picks a table by network type and hands the cursor to a per-generation getDetails method. That
 * method works out the uplink ARFCN and both frequencies from the matched row's ranges and returns
 * them as a NetworkDetail, which keeps its NS defaults when nothing matches.
 */
package uk.co.talridor.rantcell.freeapppro.common.loadedData;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;

import uk.co.talridor.rantcell.freeapppro.common.ApplicationSettings;
import uk.co.talridor.rantcell.freeapppro.common.utils.UtilsFunction;

public class NetworkBand {
    private static final String TAG = "NetworkBand";

    /**
     * Streams src into dst in 1024-byte chunks until read reports no more bytes. The nested
     * finally blocks close the output and then the input even when a read or write throws, and src
     * is closed even if dst cannot be opened. An existing dst file is overwritten, not appended
     * to.
     */
    public static void copy(InputStream src, File dst) throws IOException {
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                while ((len = src.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            src.close();
        }
    }

    /**
     * Makes sure the band database is in place before querying. The asset is copied again when the
     * PrivateFiles folder or BandDetails.sqlite is missing, or when UtilsFunction.isOldApp returns
     * false, and the current app version is then saved under PreviouslyInstalledAppVersion.
     * Returns null when the file still does not exist or an IOException occurs, so callers must
     * handle a null result.
     */
    private NetworkDetail openBandDb(Context context, String networkType, String arfcn) {
        AssetManager am = context.getAssets();
        // The parent of the cache directory is the app's private data directory, so the database
        // sits beside the cache folder rather than inside it.
        String packageName = context.getCacheDir().getParentFile().toString();
        String privateFilesPath = packageName + "/PrivateFiles/";
        File privateFilesFolder = new File(privateFilesPath);
        File dbPath = new File(privateFilesFolder.getAbsolutePath() + "/BandDetails.sqlite");
        NetworkDetail networkDetail = null;
        try {
            if (!privateFilesFolder.exists() || !dbPath.exists() || !UtilsFunction.isOldApp(context)){
                // mkdir returns false when the folder already exists, so the exists check below
                // still lets the copy run in that case; if the folder can be neither created nor
                // found, the copy is skipped.
                boolean mainFolder = privateFilesFolder.mkdir();
                if (mainFolder || privateFilesFolder.exists()){
                    //copy database to internal phone storage;
                    copy(am.open("data.sqlite"),new File(privateFilesFolder.getAbsolutePath() + "/BandDetails.sqlite"));
                    //store the app version in preference file so that it can be checked against upon app update
                    ApplicationSettings.putPref("PreviouslyInstalledAppVersion", UtilsFunction.getAppVersion(context));
                }
                //debug
                Log.d("NetWorkBand", "openBandDb: "+mainFolder);
            }
            // Checked again because the copy above may have been skipped.
            if(dbPath.exists())
                networkDetail = queryDb(dbPath,networkType,arfcn);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return networkDetail;
    }

    /**
     * Returns null when context is null or when openBandDb returns null; otherwise a
     * NetworkDetail, possibly holding only its NS defaults.
     */
    public NetworkDetail getBandData(Context context, String networkType, String arfcn) {
        NetworkDetail networkDetail = null;
        if (context != null) {
            File myPath = new File(context.getCacheDir().getParentFile().toString() + "/PrivateFiles/BandDetails.sqlite");
            // The existing file is reused only when isOldApp is true; every other case goes
            // through openBandDb, which may first overwrite the file from the asset.
            if (myPath.exists() && UtilsFunction.isOldApp(context))
                networkDetail = queryDb(myPath,networkType,arfcn);
            else
                networkDetail = openBandDb(context, networkType, arfcn);
        }
        return networkDetail;
    }

    /**
     * Opens the file with flags 0, which is SQLiteDatabase.OPEN_READWRITE, and selects rows whose
     * downlink ARFCN range contains arfcn, binding the same value to both bounds. networkType must
     * not be null, since a switch on a null String throws NullPointerException. Any type not
     * listed returns a NetworkDetail with its defaults.
     */
    private NetworkDetail queryDb(File bandDetails, String networkType, String arfcn) {
        SQLiteDatabase sqLiteDatabase2 = SQLiteDatabase.openDatabase(bandDetails.getPath(), null, 0);
        Cursor cursor = null;
        NetworkDetail networkDetail;
        switch (networkType) {
            case "5G":
                // Table names are quoted because an unquoted SQL identifier cannot begin with a
                // digit.
                cursor = sqLiteDatabase2.query("\"5gband_Sheet1\"", null, "Arfcn_DL_min <= ? and Arfcn_DL_max >= ?", new String[]{arfcn, arfcn}, null, null, null);
                networkDetail = getDetails5g(cursor, arfcn);
                Log.d("NetWorkBand", "openBandDb: 5 " + cursor.getCount());
                cursor.close();
                break;
            // All five 3G technology names share the 3g table.
            case "HSPA+":
            case "HSDPA":
            case "HSPA":
            case "UMTS":
            case "HSUPA":
                cursor = sqLiteDatabase2.query("\"3gband_Sheet1\"", null, "Arfcn_DL_min <= ? and Arfcn_DL_max >= ?", new String[]{arfcn, arfcn}, null, null, null);
                networkDetail = getDetails3g(cursor, arfcn);
                Log.d("NetWorkBand", "openBandDb:3 " + cursor.getCount());
                cursor.close();
                break;
            case "LTE":
                cursor = sqLiteDatabase2.query("\"4gband_Sheet1\"", null, "Arfcn_DL_min <= ? and Arfcn_DL_max >= ?", new String[]{arfcn, arfcn}, null, null, null);
                networkDetail = getDetails4g(cursor, arfcn);
                Log.d("NetWorkBand", "openBandDb:4 " + cursor.getCount());
                cursor.close();
                break;
            case "EDGE":
            case "GPRS":
            case "GSM":
                // Only this query is ordered, by descending Arfcn_DL_min, so where 2G ranges
                // overlap, getDetails2g reads the row with the highest range start.
                cursor = sqLiteDatabase2.query("\"2gband_Sheet1\"", null, "Arfcn_DL_min <= ? and Arfcn_DL_max >= ?", new String[]{arfcn, arfcn}, null, null, " Arfcn_DL_min DESC");
                networkDetail = getDetails2g(cursor, arfcn);
                Log.d("NetWorkBand", "openBandDb2: " + cursor.getCount());
                cursor.close();
                break;
            default:
                networkDetail = new NetworkDetail();
                break;
        }
        // Each branch closes its cursor before the database is closed here; the default branch
        // opens no cursor.
        sqLiteDatabase2.close();
        return (networkDetail);
    }

    /**
     * Reads only the first matching row. The uplink ARFCN keeps the same offset from its range
     * start: with Arfcn_DL_min 100, Arfcn_UL_min 300 and arfcn 150 the offset is 50, giving 350.
     * arfcn and the ARFCN columns must parse as long, or NumberFormatException is thrown.
     */
    private NetworkDetail getDetails5g(Cursor cursor, String arfcn) {
        NetworkDetail networkDetail;
        // The getCount check covers the no-match case, in which the returned object keeps all its
        // NS defaults.
        if (cursor.getCount() > 0 && cursor.moveToFirst()) {
            String band = cursor.getString(cursor.getColumnIndex("Band"));
            String arfcn_dl_min = cursor.getString(cursor.getColumnIndex("Arfcn_DL_min"));
            String arfcn_dl_max = cursor.getString(cursor.getColumnIndex("Arfcn_DL_max"));
            String arfcn_ul_min = cursor.getString(cursor.getColumnIndex("Arfcn_UL_min"));

            long arfcnScale = Long.parseLong(arfcn_dl_max) - Long.parseLong(arfcn_dl_min);
            long arfcnValueScale = Long.parseLong(arfcn) - Long.parseLong(arfcn_dl_min);
            long ulArfcnCalculated = arfcnValueScale + Long.parseLong(arfcn_ul_min);

            // Everything except digits and dots is stripped before parsing, so a value such as
            // 1930 MHz becomes 1930; a minus sign is removed too.
            String dlFreMin = cursor.getString(cursor.getColumnIndex("DL_Freq_min")).replaceAll("[^0-9\\.]", "");
            String dlFreqMax = cursor.getString(cursor.getColumnIndex("DL_Freq_max")).replaceAll("[^0-9\\.]", "");
            String ulFreMin = cursor.getString(cursor.getColumnIndex("UL_Freq_min")).replaceAll("[^0-9\\.]", "");
            // Linear interpolation over the downlink span: with DL_Freq_min 1000, DL_Freq_max
            // 1010, ARFCNs 100 to 200 and arfcn 150, (10 / 100) * 50 + 1000 gives 1005. The uplink
            // value adds the same downlink-span step to UL_Freq_min, so with 950 it gives 955.
            double dlFreqCalculated = (Double.parseDouble(dlFreqMax) - Double.parseDouble(dlFreMin)) / arfcnScale * arfcnValueScale + Double.parseDouble(dlFreMin);
            double ulFreqCalculated = (Double.parseDouble(dlFreqMax) - Double.parseDouble(dlFreMin)) / arfcnScale * arfcnValueScale + Double.parseDouble(ulFreMin);

            // Keeps at most one decimal place and drops a trailing zero, so 1005.0 prints as 1005
            // and 1930.25 rounds to 1930.2 under the default HALF_EVEN mode.
            DecimalFormat decimalFormat = new DecimalFormat("#.#");

            networkDetail = new NetworkDetail();
            networkDetail.setBand(band);
            networkDetail.setUlArfcn(String.valueOf(ulArfcnCalculated));
            networkDetail.setDlArfcn(arfcn);
            networkDetail.setDlFrequency(decimalFormat.format(dlFreqCalculated));
            networkDetail.setUlFrequency(decimalFormat.format(ulFreqCalculated));
        } else networkDetail = new NetworkDetail();
        return (networkDetail);
    }

    /**
     * Same first-row interpolation as getDetails5g, plus the channelwidth column, which only this
     * method reads and which is stored as the channel bandwidth.
     */
    private NetworkDetail getDetails4g(Cursor cursor, String arfcn) {
        NetworkDetail networkDetail;
        if (cursor.getCount() > 0 && cursor.moveToFirst()) {
            String band = cursor.getString(cursor.getColumnIndex("Band"));
            String arfcn_dl_min = cursor.getString(cursor.getColumnIndex("Arfcn_DL_min"));
            String arfcn_dl_max = cursor.getString(cursor.getColumnIndex("Arfcn_DL_max"));
            String arfcn_ul_min = cursor.getString(cursor.getColumnIndex("Arfcn_UL_min"));
            long arfcnDLScale = Long.parseLong(arfcn_dl_max) - Long.parseLong(arfcn_dl_min);
            long arfcnValueScale = Long.parseLong(arfcn) - Long.parseLong(arfcn_dl_min);
            long arfcnUlCalculated = arfcnValueScale + Long.parseLong(arfcn_ul_min);
            String dlFreMin = cursor.getString(cursor.getColumnIndex("DL_Freq_min")).replaceAll("[^0-9\\.]", "");
            String dlFreqMax = cursor.getString(cursor.getColumnIndex("DL_Freq_max")).replaceAll("[^0-9\\.]", "");
            String ulFreMin = cursor.getString(cursor.getColumnIndex("UL_Freq_min")).replaceAll("[^0-9\\.]", "");
            double dlFreqCalculated = (Double.parseDouble(dlFreqMax) - Double.parseDouble(dlFreMin)) / arfcnDLScale * arfcnValueScale + Double.parseDouble(dlFreMin);
            double ulFreqCalculated = (Double.parseDouble(dlFreqMax) - Double.parseDouble(dlFreMin)) / arfcnDLScale * arfcnValueScale + Double.parseDouble(ulFreMin);
            DecimalFormat decimalFormat = new DecimalFormat("#.#");
            String channelWidth = cursor.getString(cursor.getColumnIndex("channelwidth"));
            networkDetail = new NetworkDetail();
            networkDetail.setBand(band);
            networkDetail.setUlArfcn(String.valueOf(arfcnUlCalculated));
            networkDetail.setDlArfcn(arfcn);
            networkDetail.setDlFrequency(decimalFormat.format(dlFreqCalculated));
            networkDetail.setUlFrequency(decimalFormat.format(ulFreqCalculated));
            networkDetail.setChannelBandwidth(channelWidth);
            Log.d(TAG, "getDetails4g: " + networkDetail.toString());
        } else networkDetail = new NetworkDetail();
        return (networkDetail);
    }

    /**
     * Same first-row interpolation as getDetails5g; because the 2G query is sorted, the first row
     * is the one with the highest Arfcn_DL_min.
     */
    private NetworkDetail getDetails2g(Cursor cursor, String arfcn) {
        NetworkDetail networkDetail;
        if (cursor.getCount() > 0 && cursor.moveToFirst()) {
            String band = cursor.getString(cursor.getColumnIndex("Band"));
            String arfcn_dl_min = cursor.getString(cursor.getColumnIndex("Arfcn_DL_min"));
            String arfcn_dl_max = cursor.getString(cursor.getColumnIndex("Arfcn_DL_max"));
            String arfcn_ul_min = cursor.getString(cursor.getColumnIndex("Arfcn_UL_min"));
            long arfcnDLScale = Long.parseLong(arfcn_dl_max) - Long.parseLong(arfcn_dl_min);
            long arfcnValueScale = Long.parseLong(arfcn) - Long.parseLong(arfcn_dl_min);
            long arfcnUlCalculated = arfcnValueScale + Long.parseLong(arfcn_ul_min);
            String dlFreMin = cursor.getString(cursor.getColumnIndex("DL_Freq_min")).replaceAll("[^0-9\\.]", "");
            String dlFreqMax = cursor.getString(cursor.getColumnIndex("DL_Freq_max")).replaceAll("[^0-9\\.]", "");
            String ulFreMin = cursor.getString(cursor.getColumnIndex("UL_Freq_min")).replaceAll("[^0-9\\.]", "");
            double dlFreqCalculated = (Double.parseDouble(dlFreqMax) - Double.parseDouble(dlFreMin)) / arfcnDLScale * arfcnValueScale + Double.parseDouble(dlFreMin);
            double ulFreqCalculated = (Double.parseDouble(dlFreqMax) - Double.parseDouble(dlFreMin)) / arfcnDLScale * arfcnValueScale + Double.parseDouble(ulFreMin);
            DecimalFormat decimalFormat = new DecimalFormat("#.#");
            networkDetail = new NetworkDetail();
            networkDetail.setBand(band);
            networkDetail.setUlArfcn(String.valueOf(arfcnUlCalculated));
            networkDetail.setDlArfcn(arfcn);
            networkDetail.setDlFrequency(decimalFormat.format(dlFreqCalculated));
            networkDetail.setUlFrequency(decimalFormat.format(ulFreqCalculated));
            Log.d(TAG, "getDetails5g: " + networkDetail.toString());
        } else networkDetail = new NetworkDetail();
        return (networkDetail);
    }

    /**
     * Same first-row interpolation as getDetails5g, applied to a row from the 3G table.
     */
    private NetworkDetail getDetails3g(Cursor cursor, String arfcn) {
        NetworkDetail networkDetail;
        if (cursor.getCount() > 0 && cursor.moveToFirst()) {
            String band = cursor.getString(cursor.getColumnIndex("Band"));
            String arfcn_dl_min = cursor.getString(cursor.getColumnIndex("Arfcn_DL_min"));
            String arfcn_dl_max = cursor.getString(cursor.getColumnIndex("Arfcn_DL_max"));
            String arfcn_ul_min = cursor.getString(cursor.getColumnIndex("Arfcn_UL_min"));
            long arfcnDLScale = Long.parseLong(arfcn_dl_max) - Long.parseLong(arfcn_dl_min);
            long arfcnValueScale = Long.parseLong(arfcn) - Long.parseLong(arfcn_dl_min);
            long arfcnUlCalculated = arfcnValueScale + Long.parseLong(arfcn_ul_min);
            String dlFreMin = cursor.getString(cursor.getColumnIndex("DL_Freq_min")).replaceAll("[^0-9\\.]", "");
            String dlFreqMax = cursor.getString(cursor.getColumnIndex("DL_Freq_max")).replaceAll("[^0-9\\.]", "");
            String ulFreMin = cursor.getString(cursor.getColumnIndex("UL_Freq_min")).replaceAll("[^0-9\\.]", "");
            double dlFreqCalculated = (Double.parseDouble(dlFreqMax) - Double.parseDouble(dlFreMin)) / arfcnDLScale * arfcnValueScale + Double.parseDouble(dlFreMin);
            double ulFreqCalculated = (Double.parseDouble(dlFreqMax) - Double.parseDouble(dlFreMin)) / arfcnDLScale * arfcnValueScale + Double.parseDouble(ulFreMin);
            DecimalFormat decimalFormat = new DecimalFormat("#.#");
            networkDetail = new NetworkDetail();
            networkDetail.setBand(band);
            networkDetail.setUlArfcn(String.valueOf(arfcnUlCalculated));
            networkDetail.setDlArfcn(arfcn);
            networkDetail.setDlFrequency(decimalFormat.format(dlFreqCalculated));
            networkDetail.setUlFrequency(decimalFormat.format(ulFreqCalculated));
            Log.d(TAG, "getDetails5g: " + networkDetail.toString());
        } else networkDetail = new NetworkDetail();
        return (networkDetail);
    }


}
