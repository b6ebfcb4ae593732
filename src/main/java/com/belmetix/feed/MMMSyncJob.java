/*
 * WorkManager task that refreshes posts and updates AppConfig when the device is online, and
 * reports the outcome as a Result.
 */
package com.belmetix.feed;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import timber.log.Timber;

public class MMMSyncJob extends Worker {

    public MMMSyncJob(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public ListenableWorker.Result doWork() {
        try {
            Timber.d("executing doWork in MMMSyncJob");

            if (AppUtils.isNetworkConnected(getApplicationContext())) {
                PostManager.refreshPosts(getApplicationContext(), true);

                AppConfig.updateMessageUser(getApplicationContext(), Boolean.TRUE);
                Timber.d("Completed doWork request in MMMSyncJob");
                return Result.success();
            } else {
                Timber.d("MMMSyncJob.doWork: skipping request. network is required.");
                // Returning retry makes WorkManager reschedule the work with its backoff instead
                // of treating it as done.
                return Result.retry();
            }
        }

        catch (Exception ex) {
            // An exception from the refresh or the config update ends this run as a failure, and
            // WorkManager does not retry it.
            Timber.e(ex, "MMMSyncJob.doWork: Exception occurred.");
            return Result.failure();
        }
    }
}
