package com.amobee.adsdk;

/**
 * Stand-in for the Amobee SDK's postitial callbacks (an outside ad service that is not rebuilt). The
 * misspelt name is the SDK's.
 */
public interface AmobeePostitialListener {
    void postitialRecieved(AmobeePostitial postitial);

    void postitialFailed(AmobeePostitial postitial);

    void postitialClicked(AmobeePostitial postitial);

    void postitialOnKey(int keyCode);
}
