package com.admarvel.android.ads.internal.mediation;

import android.view.View;

import com.admarvel.android.ads.AdMarvelUtils;

/**
 * Stand-in for the AdMarvel SDK's listener of a mediated banner (an outside ad service that is
 * not rebuilt).
 */
public interface AdMarvelAdapterListener {
    void onReceiveAd(View adView);

    void onFailedToReceiveAd(int errorCode, AdMarvelUtils.ErrorReason reason);

    void onClickAd(String url);

    void onClose();
}
