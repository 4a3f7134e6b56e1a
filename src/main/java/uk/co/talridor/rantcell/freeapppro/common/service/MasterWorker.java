package uk.co.talridor.rantcell.freeapppro.common.service;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * Worker that CallTestService enqueues when a campaign starts. MasterThreadService's passive
 * logging runs on this worker's thread while the "true" setting stays set.
 */
public class MasterWorker extends Worker {
    Context context;
    public MasterWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        new MasterThreadService().onCreate(context);
        return ListenableWorker.Result.success();
    }
}
