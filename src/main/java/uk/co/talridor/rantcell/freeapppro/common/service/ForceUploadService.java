package uk.co.talridor.rantcell.freeapppro.common.service;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import uk.co.talridor.rantcell.freeapppro.common.service.indoorsync.SessionManagement;
import uk.co.talridor.rantcell.freeapppro.common.uploaddata.UploadTestData;

/**
 * Worker that FcmMessageHandler enqueues for a RemoteUpload request: UploadTestData picks one
 * finished or failed campaign and uploads it.
 */
public class ForceUploadService extends Worker {
    Context context;
    public ForceUploadService(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        // FcmMessageHandler.remoteUploading turns away further requests for 70 s from this time.
        SessionManagement.getSessionManagement(context).insertForceUpload(String.valueOf(System.currentTimeMillis()));
        new UploadTestData(context).remoteUpload(context);
        return ListenableWorker.Result.success();
    }
}
