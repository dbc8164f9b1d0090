package com.garrotor.advert;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the ad SDK's job-scheduler launcher (an outside ad service that is not rebuilt). The
 * stand-in SDK never chooses the job scheduler (PermissionChecker.useJobScheduler is false), so a
 * call only leaves a log line.
 */
public final class JobLauncher {

    private JobLauncher() {
    }

    public static void schedule(Context context, int jobId, long delayMillis) {
        Log.d("VerveAdSDK", "job " + jobId + " not scheduled (" + delayMillis + " ms): no job service");
    }
}
