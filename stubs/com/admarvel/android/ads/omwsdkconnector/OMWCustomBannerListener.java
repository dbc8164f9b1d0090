package com.admarvel.android.ads.omwsdkconnector;

import android.view.View;

/**
 * Stand-in for the AdMarvel SDK's callbacks of a custom banner network (an outside ad service that
 * is not rebuilt).
 */
public interface OMWCustomBannerListener {
    void onBannerAdReceived(View bannerAdView);

    void onBannerAdFailedToLoad(int error);

    void onBannerAdClicked();

    void onBannerAdClosed();

    void onBannerAdExpand();
}
