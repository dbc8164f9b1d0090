package com.amobee.adsdk;

import android.content.Context;

/**
 * Stand-in for the Amobee SDK's ad manager (an outside ad service that is not rebuilt): it has no
 * postitial ad space configured.
 */
public class AdManager {

    private static final AdManager INSTANCE = new AdManager();

    public static AdManager getInstance(Context context) {
        return INSTANCE;
    }

    public String getPostitialAdSpace() {
        return null;
    }
}
