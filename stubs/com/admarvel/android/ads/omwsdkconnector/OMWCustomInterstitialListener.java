package com.admarvel.android.ads.omwsdkconnector;

/**
 * Stand-in for the AdMarvel SDK's callbacks of a custom interstitial network (an outside ad service
 * that is not rebuilt). The misspelt names are the SDK's.
 */
public interface OMWCustomInterstitialListener {
    void onInterstitialAdReceieved();

    void onInterstitialAdFailedToReceieve(int error);

    void onInterstitialAdDisplayed();

    void onInterstitialAdClicked();

    void onInterstitialAdClosed();
}
