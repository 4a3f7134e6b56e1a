/*
 * A WorkManager worker that looks through the app's databases for campaigns that finished or
 * failed to upload. It opens each .db file, reads its config row and collects up to 21 that
 * qualify, then passes each one to AutoUploadBroadcastReceiver.onReceive. Any exception from that
 * step, or from the outer block, makes the worker report failure.
 */
package uk.co.talridor.rantcell.freeapppro.common.service;

import android.content.Context;
import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.ArrayList;

import uk.co.talridor.rantcell.freeapppro.common.AutoUploadBroadcastReceiver;
import uk.co.talridor.rantcell.freeapppro.common.Log;
import uk.co.talridor.rantcell.freeapppro.common.utils.AppDetails;

public class AutoUploadService extends  Worker {
    Context context;
    private NetworkMonitor mNetworkMonitor;
    WorkerParameters workerParameters;
    public AutoUploadService(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        this.workerParameters = workerParams;
        this.context = context;
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        try{
            mNetworkMonitor = NetworkMonitor.getInstance(context);
            new AppDetails(context).getAndroidID();
            ArrayList<AutoUploadBroadcastReceiver.NewDBItem> dbItemArrayList = new ArrayList<>();
            // databaseList returns the names of all the app's private databases, including journal
            // files, which the .db suffix check filters out.
            String[] dbs = context.databaseList();
            int count = 0;
            for (String db: dbs) {
                // The analytics database is skipped, since it holds no campaign config.
                if (!db.endsWith(".db") || db.equals("google_app_measurement_local.db"))
                    continue;
                Database database = null;
                Cursor configCursor = null;
                try{
                    database = Database.openDatabase(context, db);
                    configCursor = database.getConfigCursor();

                    // Only ABORTED_UPLOAD_FAILED, UPLOAD_FAILED, COMPLETED and ABORTED qualify. A
                    // status name that valueOf does not know throws IllegalArgumentException,
                    // which the empty catch swallows, and that database is skipped.
                    if (configCursor.moveToFirst() && (Database.TestStatus.valueOf(Database.getCampaignStatus(configCursor)).equals(Database.TestStatus.ABORTED_UPLOAD_FAILED)
                            || Database.TestStatus.valueOf(Database.getCampaignStatus(configCursor)).equals(Database.TestStatus.UPLOAD_FAILED)
                            || Database.TestStatus.valueOf(Database.getCampaignStatus(configCursor)).equals(Database.TestStatus.COMPLETED)
                                || Database.TestStatus.valueOf(Database.getCampaignStatus(configCursor)).equals(Database.TestStatus.ABORTED))) {
                        AutoUploadBroadcastReceiver.NewDBItem item = new AutoUploadBroadcastReceiver.NewDBItem(context, db, Database.getCampaignConfig(configCursor).campaignName);
                        // The count starts at 0 and is checked with <= 20, so at most 21 databases
                        // are collected, and any further ones are ignored for this run.
                        if(count <= 20) {
                            dbItemArrayList.add(item);
                            count++;
                        }
                    }
                }catch (Exception e) {

                } finally {
                    // The cursor and database are closed here even when the entry was skipped or
                    // threw.
                    if(configCursor!=null) {
                        configCursor.close();
                    }
                    if(database!=null) {
                        database.closeDatabase();
                    }

                }
            }
            Log.e("WORKER--------------");
            try {
                // The first exception from any item stops the loop and returns failure, so later
                // items are not handled.
                for (AutoUploadBroadcastReceiver.NewDBItem item: dbItemArrayList) {
                    Log.e("WORKER--------------WORK--"+item.getDbName());
                   // Each campaign's check and upload is queued in turn and they run one after
                   // another; the first exception stops the rest and reports failure.
                   new AutoUploadBroadcastReceiver().onReceive(context, null, item.getCampName(), item.getDbName());
                }
            }catch (Exception e) {
                e.printStackTrace();
                return ListenableWorker.Result.failure();
            }

            return ListenableWorker.Result.success();
        }catch (Exception e) {

        }
        return  ListenableWorker.Result.failure();
    }
}
