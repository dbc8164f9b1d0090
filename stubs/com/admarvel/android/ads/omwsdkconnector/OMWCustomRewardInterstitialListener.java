package com.admarvel.android.ads.omwsdkconnector;

/**
 * Stand-in for the AdMarvel SDK's reward callback of a custom interstitial network (an outside ad
 * service that is not rebuilt).
 */
public interface OMWCustomRewardInterstitialListener {
    void onReward(boolean status, String itemLabel, int itemAmount);
}
