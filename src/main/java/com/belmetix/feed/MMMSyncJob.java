package com.belmetix.feed;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import xc.a_2;

/**
 * Background worker that refreshes posts and updates the message user, but only when a network is
 * connected.
 */
public class MMMSyncJob extends Worker {

    public MMMSyncJob(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public ListenableWorker.Result doWork() {
        try {
            a_2.d("executing doWork in MMMSyncJob");

            if (AppUtils.isNetworkConnected(getApplicationContext())) {
                // Posts refresh before the user update. If the refresh throws, updateMessageUser
                // is skipped and the catch below decides the result.
                PostManager.refreshPosts(getApplicationContext(), true);

                UserSession.updateMessageUser(getApplicationContext(), Boolean.TRUE);
                a_2.d("Completed doWork request in MMMSyncJob");
                return Result.c();
            } else {
                a_2.d("MMMSyncJob.doWork: skipping request. network is required.");
                return Result.b();
            }
        }

        catch (Exception ex) {
            a_2.g(ex, "MMMSyncJob.doWork: Exception occurred.");
            return Result.a();
        }
    }
}
