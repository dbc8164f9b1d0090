package com.admarvel.android.ads.internal.util;

import android.util.Log;

/**
 * Stand-in for the AdMarvel SDK's logger (an outside ad service that is not rebuilt).
 */
public final class Logging {

    private Logging() {
    }

    public static void log(String message) {
        Log.d("AdMarvel", message);
    }
}
