package com.admarvel.android.ads.internal.mediation;

import com.admarvel.android.ads.AdMarvelAd;
import com.admarvel.android.ads.AdMarvelInterstitialAds;
import com.admarvel.android.ads.AdMarvelUtils;

/**
 * Stand-in for the AdMarvel SDK's listener of a mediated interstitial (an outside ad service that
 * is not rebuilt).
 */
public interface InterstitialAdapterListener {
    void onReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork network, AdMarvelInterstitialAds ads, AdMarvelAd ad);

    void onFailedToReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork network, AdMarvelInterstitialAds ads, int errorCode,
            AdMarvelUtils.ErrorReason reason, AdMarvelAd ad);

    void onClickInterstitialAd(String url);

    void onCloseInterstitialAd();

    void onInterstitialDisplayed();

    void onReward(boolean success, AdMarvelUtils.SDKAdNetwork network, String status);
}
