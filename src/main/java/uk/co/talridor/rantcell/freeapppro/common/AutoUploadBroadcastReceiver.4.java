package uk.co.talridor.rantcell.freeapppro.common;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.text.format.DateUtils;
import android.util.Log;

import androidx.legacy.content.WakefulBroadcastReceiver;
import androidx.preference.PreferenceManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.json.JSONObject;
import uk.co.talridor.rantcell.freeapppro.common.service.CampaignConfig;
import uk.co.talridor.rantcell.freeapppro.common.service.Database;
import uk.co.talridor.rantcell.freeapppro.common.service.HTTPUtils;
import uk.co.talridor.rantcell.freeapppro.common.service.NetworkMonitor;
import uk.co.talridor.rantcell.freeapppro.common.service.iperf.IperfResults;

public class AutoUploadBroadcastReceiver extends WakefulBroadcastReceiver {
    private static List<NewDBItem> result_new;
    JSONObject lbs_object;
    Context mContext;
    private NetworkMonitor mNetworkMonitor;


    private class ReadDbTask extends AsyncTask<String, Void, List<NewDBItem>> {
        Context mContext;

        @Override
        protected List<NewDBItem> doInBackground(String... strings) {
            Database database = null;
            List<ItemData> itemdata = new ArrayList<>();

            // result_new is static, so every run replaces the list that any earlier task or reader
            // held; concurrent tasks would overwrite each other's results.
            result_new = new ArrayList<NewDBItem>();
            // count limits how many finished campaigns are collected in one pass; it is shared
            // across all databases, not reset per file.
            int count = 0;
            // Each name is taken as a database file name; only names ending in ".db" are opened,
            // and the analytics store "google_app_measurement_local.db" is excluded by exact
            // match.
            for(String db:strings)
                if(db.endsWith(".db") && !db.equals("google_app_measurement_local.db")) {
                    Cursor cfg = null;
                    try {
                        database = Database.openDatabase(mContext, db);
                        cfg = database.getConfigCursor();
                        if (cfg.moveToFirst()) {
                           ///-- Any failure while building or sending the summary only skips the upload
                           try
                           {
                           // The summary is built and posted only while the LBS flag is 0; a 200
                           // reply sets it to 1, so each database is summarised at most once after
                           // a successful post, and any failure leaves it at 0 for the next run.
                           if(Database.getLBSvalueNew(cfg) == 0)
                           {
                               String oprName = mNetworkMonitor.getOpName();
                               String tmpOpName = "UNKNOWN";
                               String tmpMCC = "UNKNOWN";
                               String tmpMNC = "UNKNOWN";

                               // An empty operator name keeps "UNKNOWN"; a null from getOpName
                               // would throw here and, through the outer catch, skip the summary
                               // for this database.
                               if (!oprName.equals(""))
                               {
                                   tmpOpName = oprName;
                               }

                               String mcc = mNetworkMonitor.getMcc();
                               if (mcc != null) {
                                   tmpMCC = mcc;
                               }
                               String mnc = mNetworkMonitor.getMnc();
                               if (mnc != null) {
                                   tmpMNC = mnc;
                               }

                               SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                               String pref_Email = prefs.getString("Email", null);
                               String DeviceId = getDeviceId(mContext);
                               // getPref is read with the key "null" and default "empty" when no
                               // device id is available.
                               if (DeviceId.isEmpty()) {
                                   DeviceId = ApplicationSettings.getPref("null", "empty");
                               }

                               // The trailing slash makes campaignId read as
                               // "<deviceId>/<campaignDate>".
                               String Device_ID = DeviceId + "/";

                               String campaignId = Device_ID + Database.getCampaignDate(cfg);
                               CampaignConfig CampConfig = Database.getCampaignConfig(cfg);
                               // Built as MCC, MNC, underscore, operator, e.g. "234" + "10" + "_"
                               // + "O2" gives "23410_O2"; missing parts appear as "UNKNOWN".
                               String campaign_name = tmpMCC + tmpMNC + "_" + tmpOpName;
                               String pref_Country = prefs.getString("ISP_COUNTRY", "unknown");
                               String pref_DeviceName = getDeviceName();

                               ///-- Read indoor details and add to Results summary
                               ///-- mean lbs summary contains indoor details also
                               JSONObject lbs_summary = new JSONObject();
                               // The same file is opened a second time through the Context so the
                               // IndoorMap table can be queried directly; both handles are closed
                               // before the result sections are read.
                               SQLiteDatabase indoor_mDb = mContext.openOrCreateDatabase(db, Context.MODE_PRIVATE, null);
                               Cursor cIndoor = indoor_mDb.query(
                                       "IndoorMap",
                                       null /*select*/,
                                       null /*where*/,
                                       null /*where args*/,
                                       null /*group by*/,
                                       null /*having*/,
                                       null /*order by*/);

                               // Only the first IndoorMap row is used; columns are read by
                               // position (1 = place name, 2 = latitude, 3 = longitude, 7 = floor
                               // id), so the table's column order must not change.
                               int IndoorCount = cIndoor.getCount();
                               if (IndoorCount > 0)
                               {
                                   cIndoor.moveToNext();
                                   lbs_summary.put("cFloorId", cIndoor.getDouble(7));
                                   lbs_summary.put("cLat", cIndoor.getDouble(2));
                                   lbs_summary.put("cLong", cIndoor.getDouble(3));
                                   lbs_summary.put("placeName", cIndoor.getString(1));
                               }
                               cIndoor.close();
                               indoor_mDb.close();

                               ///-- Format the data based on Test name
                               lbs_object = new JSONObject();
                               JSONObject lbs_ping = new JSONObject();
                               JSONObject lbs_call = new JSONObject();
                               JSONObject lbs_sms = new JSONObject();
                               JSONObject lbs_speed = new JSONObject();
                               JSONObject lbs_http = new JSONObject();
                               JSONObject lbs_web = new JSONObject();
                               JSONObject lbs_stream = new JSONObject();
                               JSONObject lbs_iperf = new JSONObject();
                               JSONObject lbs_radio = new JSONObject();

                               lbs_summary.put("campaign_id", campaignId);
                               lbs_summary.put("usertest_name", CampConfig.campaignName);
                               lbs_summary.put("device_name", getDeviceName());
                               lbs_summary.put("operator_name", tmpOpName);
                               lbs_summary.put("start_time", CampConfig.testStartTime);
                               lbs_summary.put("end_time", Database.getCampaignEndDate(cfg));
                               lbs_summary.put("status", Database.getCampaignStatus(cfg));
                               lbs_summary.put("campaign_name", campaign_name);
                               // getLatLong must return at least two entries, latitude first, or
                               // the index throws and the summary is skipped.
                               String[] LatLong = database.getLatLong();
                               lbs_summary.put("latitude", LatLong[0]);
                               lbs_summary.put("longitude", LatLong[1]);
                               lbs_summary.put("user_email", pref_Email);

                               lbs_summary.put("IsSSvTest", CampConfig.isSsvModeSelected);
                               lbs_summary.put("isSurveyTest", CampConfig.isSurveyTest);
                               lbs_summary.put("indoorTest", (database.getIndoorCount()>0));


                               // The ping result is read before the hasTest check, so a failing
                               // read aborts every later section even when the campaign has no
                               // ping test.
                               CampaignConfig.TestType type = CampaignConfig.TestType.PING_TEST;
                               Database.PingResults pingResults;
                               ///-- parse PING result
                               try
                               {
                                       // From here on every section shares one try block: an
                                       // exception in any test's result (for example a null speed
                                       // or iperf result, which unlike call, SMS and stream is not
                                       // null-checked) skips the whole upload for this database.
                                       pingResults = (Database.PingResults) database.getResults(type);
                                       if(CampConfig.hasTest(CampaignConfig.TestType.PING_TEST))
                                       {
                                           lbs_ping.put("iterations", pingResults.successfulIterations);
                                           lbs_ping.put("min", pingResults.min);
                                           lbs_ping.put("max", pingResults.max);
                                           lbs_ping.put("average", pingResults.avg);
                                       }


                                       ///-- Read call results
                                       if(CampConfig.hasTest(CampaignConfig.TestType.CALL_TEST))
                                       {
                                           CampaignConfig.FailedTestType f_type = CampaignConfig.FailedTestType.CALL_TEST_FAILED;
                                           Database.CallTestResultsFailed f_callresults = (Database.CallTestResultsFailed) database.getFailedResults(f_type);
                                           if(f_callresults != null)
                                           {
                                               lbs_call.put("CallTest_Successful", f_callresults.successful);
                                               lbs_call.put("CallTest_Attempted", f_callresults.attempted);
                                               lbs_call.put("CallTest_Failed", f_callresults.failed);
                                               lbs_call.put("CallTest_AvgSetupTime", f_callresults.avgSetupTime);
                                               lbs_call.put("CallTest_MaxSetupTime", f_callresults.maxSetupTime);
                                               lbs_call.put("CallTest_MinSetupTime", f_callresults.minSetupTime);
                                           }
                                       }


                                       ///-- Read SMS results
                                       if(CampConfig.hasTest(CampaignConfig.TestType.SMS_TEST))
                                       {
                                           CampaignConfig.FailedTestType f_type = CampaignConfig.FailedTestType.SMS_TEST_FAILED;
                                           Database.SmsTestResultsFailed callresults = (Database.SmsTestResultsFailed) database.getFailedResults(f_type);
                                           if (callresults != null)
                                           {
                                               lbs_sms.put("SmsTest_Attempted", callresults.attempted);
                                               lbs_sms.put("SmsTest_ReceivedFailed", callresults.failed);
                                               lbs_sms.put("SmsTest_ReceivedSuccess", callresults.successful);
                                               lbs_sms.put("SmsTest_SentSuccessful", callresults.sent);
                                               lbs_sms.put("SmsTest_SentFailed", callresults.sentfailed);
                                           }
                                       }

                                       ///-- Read SPEED results
                                       if(CampConfig.hasTest(CampaignConfig.TestType.SPEED_TEST))
                                       {
                                           Database.SpeedTestResult callresults = (Database.SpeedTestResult) database.getResults(CampaignConfig.TestType.SPEED_TEST);
                                           lbs_speed.put("dlResult_avg", callresults.dlResult.avgBps);
                                           lbs_speed.put("ulResult_avg", callresults.ulResult.avgBps);
                                           lbs_speed.put("dlResult_peak", callresults.dlResult.peakBps);
                                           lbs_speed.put("ulResult_peak", callresults.ulResult.peakBps);
                                       }


                                       ///-- Read HTTPSPEED Test results
                                       if(CampConfig.hasTest(CampaignConfig.TestType.HTTPSPEED_TEST))
                                       {
                                           Database.HttpSpeedTestResult httpcallresults = (Database.HttpSpeedTestResult) database.getResults(CampaignConfig.TestType.HTTPSPEED_TEST);
                                           lbs_http.put("http_dlResult_avg", httpcallresults.dlResult.avgBps);
                                           lbs_http.put("http_dlResult_peak", httpcallresults.dlResult.peakBps);
                                           lbs_http.put("http_ulResult_avg", httpcallresults.ulResult.avgBps);
                                           lbs_http.put("http_ulResult_peak", httpcallresults.ulResult.peakBps);
                                       }


                                       ///-- Read WebTest results
                                       if(CampConfig.hasTest(CampaignConfig.TestType.WEB_TEST))
                                       {
                                           Database.HttpWebResults callresults = (Database.HttpWebResults) database.getResults(CampaignConfig.TestType.WEB_TEST);
                                           lbs_web.put("iterations", callresults.successCount);
                                           lbs_web.put("pageLoadingTime", callresults.pageLoadingTime);
                                           lbs_web.put("responseTime", callresults.responseTime);
                                           lbs_web.put("webtestURL", CampConfig.webtestURL);
                                       }



                                       // Only the failed-result record feeds the stream section;
                                       // the regular stream result is read but not added to the
                                       // JSON.
                                       if(CampConfig.hasTest(CampaignConfig.TestType.STREAM_TEST))
                                       {
                                           CampaignConfig.FailedTestType f_type = CampaignConfig.FailedTestType.STREAM_TEST_FAILED;
                                           Database.StreamTestResultFailed f_callresults = (Database.StreamTestResultFailed) database.getFailedResults(f_type);
                                           Database.StreamTestResult s_callresults = (Database.StreamTestResult) database.getResults(CampaignConfig.TestType.STREAM_TEST);

                                           if(f_callresults != null)
                                           {
                                               lbs_stream.put("iterations", f_callresults.streamResult.iterations);
                                               lbs_stream.put("TotalFairRating", f_callresults.streamResult.TotalFairRating);
                                               lbs_stream.put("TotalGoodRating", f_callresults.streamResult.TotalGoodRating);
                                               lbs_stream.put("TotalPoorRating", f_callresults.streamResult.TotalPoorRating);
                                           }
                                       }


                                       ///-- Read IPERF
                                       if(CampConfig.hasTest(CampaignConfig.TestType.IPERF_TEST)) {
                                           IperfResults results = ((IperfResults) database.getResults(CampaignConfig.TestType.IPERF_TEST));
                                           lbs_iperf.put("avgDownloadBitRate", String.valueOf(results.avgDownloadBitRate));
                                           lbs_iperf.put("totalDownloadTransfer", String.valueOf(results.totalDownloadTransfer));
                                           lbs_iperf.put("totalUploadTransfer", String.valueOf(results.totalUploadTransfer));
                                           lbs_iperf.put("avgUploadBitRate", String.valueOf(results.avgUploadBitRate));
                                           lbs_iperf.put("avgDownloadjitter", String.valueOf(results.avgDownloadjitter));
                                           lbs_iperf.put("avgUploadjitter", String.valueOf(results.avgUploadjitter));
                                           lbs_iperf.put("uploadIteration", results.uploadIteration);
                                           lbs_iperf.put("downloadIteration", results.downloadIteration);
                                       }


                                       ///-- Read Radio parameters
                                       lbs_radio.put("rsrq", (mNetworkMonitor.is5G()) ? mNetworkMonitor.getNrSsRSRQ() : mNetworkMonitor.getlteRsrq());
                                       lbs_radio.put("rsrp", (mNetworkMonitor.is5G()) ? mNetworkMonitor.getNrSsRSRP() : mNetworkMonitor.getlteRsrp());
                                       lbs_radio.put("rssi", (mNetworkMonitor.is5G()) ? mNetworkMonitor.getNrSsSINR() : mNetworkMonitor.getRssi());

                                       lbs_object.put("lbs_call",lbs_call);
                                       lbs_object.put("lbs_sms",lbs_sms);
                                       lbs_object.put("lbs_ping",lbs_ping);
                                       lbs_object.put("lbs_speed",lbs_speed);
                                       lbs_object.put("lbs_http",lbs_http);
                                       lbs_object.put("lbs_web",lbs_web);
                                       lbs_object.put("lbs_summary", lbs_summary);
                                       lbs_object.put("lbs_stream",lbs_stream);
                                       lbs_object.put("lbs_iperf",lbs_iperf);
                                       lbs_object.put("lbs_radio",lbs_radio);


                                       // The upload target is the stored "url_address" preference
                                       // with the geohash path appended; a missing preference
                                       // yields a URL starting with "null".
                                       int status = HTTPUtils.postUploadToServer10secs(mContext,
                                               ApplicationSettings.getPref("url_address", null) + "/service/geohash?TestResultsSummary", lbs_object.toString());
                                       // Any status other than 200 leaves the flag unset so the
                                       // summary is retried on a later run.
                                       if(status == 200){
                                           ///-- Mark the summary of this db as uploaded
                                           database.setLBSvalue(1);
                                       }
                               }catch (Exception e)
                               {

                               }
                           }
                           }catch (Exception e)
                           {

                           }

                            try {
                                // Runs for every database with a config row, whether or not the
                                // summary was uploaded. valueOf throws for an unknown status
                                // string, which only skips the listing step for this database.
                                if (Database.TestStatus.valueOf(Database.getCampaignStatus(cfg)).equals(Database.TestStatus.ABORTED_UPLOAD_FAILED)
                                        || (Database.TestStatus.valueOf(Database.getCampaignStatus(cfg)).equals(Database.TestStatus.UPLOAD_FAILED))
                                        || (Database.TestStatus.valueOf(Database.getCampaignStatus(cfg)).equals(Database.TestStatus.COMPLETED))
                                        || (Database.TestStatus.valueOf(Database.getCampaignStatus(cfg)).equals(Database.TestStatus.ABORTED)))
                                {
                                    // The last matching database in iteration order wins, so these
                                    // preferences reflect the final qualifying file in the input
                                    // order.
                                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putString("lastCampaignName", Database.getCampaignConfig(cfg).campaignName);
                                    editor.putString("lastdbName", db);
                                    editor.apply();
                                    NewDBItem item = new NewDBItem(ConnectionDetector.context,db, Database.getCampaignConfig(cfg).campaignName);
                                    // The check is "<= 10", so up to 11 items are collected, not
                                    // 10.
                                    if(count <= 10) {
                                        result_new.add(item);
                                        count = count + 1;
                                    }

                                }
                            }catch(Exception ex)
                            {

                            }
                        }

                    }catch(Exception ex)
                    {

                    }finally {

                        // Both handles are closed in finally so that a failure at any step still
                        // releases the cursor and the database before the next file is opened.
                        if(cfg != null)
                        {
                            cfg.close(); cfg = null;
                        }
                        if(database != null)
                        {
                            database.closeDatabase(); database = null;
                        }
                    }

                }

            for(NewDBItem ddd:result_new)
            {
                Log.i("--------DF------",ddd.dbName);
                Log.i("--------DF------",ddd.campName);
            }
            // itemdata is never filled from the databases; after sorting, it holds only the
            // placeholder added next, and it is not returned.
            Collections.sort(itemdata);
            itemdata.add(0, new ItemData(mContext));
            return  result_new;
        }

    }

    /**
     * Pairs a database file name with its campaign name for the list of completed or failed
     * campaigns.
     */
    public static class NewDBItem{
        private final Context context;
        String dbName;
        String campName;
        public NewDBItem(Context context,String dbName,String campName) {
            this.context = context;
            this.dbName = dbName;
            this.campName = campName;
        }
        public String getCampName(){
            return  campName;
        }
        public String getDbName(){
            return  dbName;
        }
        public void setCampName(String campName){this.campName = campName;}
        public void setDbName(String dbName){this.dbName = dbName;}
    }


    /**
     * Sortable record of a campaign database; ordering is by date, newest first.
     */
    private static class ItemData implements Comparable<ItemData> {
        private final Context context;

        public ItemData(Context context) {
            this.context = context;
        }

        String dbName;
        CampaignConfig config;
        long date;
        Database.TestStatus status;

        public String getFormattedDate() {
            return DateUtils.formatDateTime(context, date, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_MONTH);
        }

        @Override
        public int compareTo(ItemData another) {
            // Comparison is explicit rather than by subtraction so that large long differences
            // cannot overflow an int; equal dates compare as 0.
            return date > another.date ? -1 : date < another.date ? 1 : 0;
        }

        @Override
        public String toString() {
            // Throws if config is null, which is the case for the placeholder item built with only
            // a Context.
            return String.format("%s: %s; %s", dbName, config.campaignName, getFormattedDate());
        }
    }
}
