package com.garrotor.advert;

import android.util.Log;

/**
 * Stand-in for the ad SDK's logger: writes to the platform log under one tag.
 */
public final class SdkLog {

    private static final String TAG = "VerveAdSDK";

    private SdkLog() {
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }
}
