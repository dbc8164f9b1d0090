package com.garrotor.advert.internal;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Stand-in for the ad SDK's service starter and location log (an outside ad service that is not
 * rebuilt): it starts the support service signed with its own name and writes the location
 * requests to the platform log.
 */
public final class LocationLogger {

    public static final String TAG = "VerveLocation";
    /** Extra that carries a request id into the support service. */
    public static final String EXTRA_REQUEST_ID = "request_id";

    private static final LocationLogger INSTANCE = new LocationLogger();

    private LocationLogger() {
    }

    public static LocationLogger getInstance() {
        return INSTANCE;
    }

    public void startService(Context context, Intent service) {
        service.putExtra("sign", LocationLogger.class.getCanonicalName());
        try {
            context.getApplicationContext().startService(service);
        } catch (Exception e) {
            Log.w(TAG, "support service not started", e);
        }
    }

    public int getRequestId(Intent intent) {
        return intent == null ? 0 : intent.getIntExtra(EXTRA_REQUEST_ID, 0);
    }

    public void logStart(int delay) {
        Log.d(TAG, "location request started, delay " + delay);
    }

    public void logResult(int delay) {
        Log.d(TAG, "location request running, delay " + delay);
    }

    public void logStop(int delay) {
        Log.d(TAG, "location request stopped, delay " + delay);
    }
}
