package com.amobee.adsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

/**
 * Stand-in for the Amobee SDK's postitial ad (an outside ad service that is not rebuilt): a request
 * fetches nothing and reports on the main thread that it failed.
 */
public class AmobeePostitial {

    private AmobeePostitialListener listener;

    public AmobeePostitial(Context context) {
    }

    public void setListener(AmobeePostitialListener listener) {
        this.listener = listener;
    }

    public void getPostitial(ViewGroup container) {
        getPostitial(container, null);
    }

    public void getPostitial(ViewGroup container, String adSpace) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.postitialFailed(AmobeePostitial.this);
                }
            }
        });
    }
}
