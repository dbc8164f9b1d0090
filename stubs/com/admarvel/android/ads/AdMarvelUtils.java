package com.admarvel.android.ads;

import android.app.Activity;

import java.util.Map;

/**
 * Stand-in for the AdMarvel SDK's utilities (an outside ad service that is not rebuilt): it needs
 * no initializing and knows no user.
 */
public final class AdMarvelUtils {

    /** Ad networks AdMarvel mediates. */
    public enum SDKAdNetwork {
        ADMARVEL
    }

    /** Why no ad came. */
    public enum ErrorReason {
        NO_AD_FOUND,
        AD_REQUEST_TIMEOUT
    }

    private AdMarvelUtils() {
    }

    public static void initialize(Activity activity, Map<SDKAdNetwork, String> networkIds) {
    }

    public static String getUserId() {
        return null;
    }
}
