package com.admarvel.android.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;

/**
 * Stand-in for the AdMarvel SDK's interstitials (an outside ad service that is not rebuilt). A
 * request with a partner id and a site id is answered on the main thread with an (empty) ad,
 * without either it fails; displaying an ad reports it displayed. It fetches and shows nothing.
 */
public class AdMarvelInterstitialAds {

    public interface AdMarvelInterstitialAdListener {
        void onAdmarvelActivityLaunched(AdMarvelActivity activity, AdMarvelInterstitialAds ads);

        void onClickInterstitialAd(String url, AdMarvelInterstitialAds ads);

        void onCloseInterstitialAd(AdMarvelInterstitialAds ads);

        void onFailedToReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork network, AdMarvelInterstitialAds ads, int errorCode, AdMarvelUtils.ErrorReason reason);

        void onInterstitialDisplayed(AdMarvelInterstitialAds ads);

        void onReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork network, AdMarvelInterstitialAds ads, AdMarvelAd ad);

        void onRequestInterstitialAd(AdMarvelInterstitialAds ads);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdMarvelInterstitialAdListener listener;

    public AdMarvelInterstitialAds(Context context, int backgroundColor, int textBorderColor, int textBackgroundColor, int textFontColor) {
    }

    public void setListener(AdMarvelInterstitialAdListener listener) {
        this.listener = listener;
    }

    public void setEnableClickRedirect(boolean enable) {
    }

    public void requestNewInterstitialAd(Context context, final Map<String, Object> targetParams, final String partnerId, final String siteId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                listener.onRequestInterstitialAd(AdMarvelInterstitialAds.this);
                // The real SDK requests an ad from its servers; this stub sends nothing and only
                // checks that both ids are non-empty, then reports a fixed "<ad/>" ad or the 204
                // no-ad failure.
                if (partnerId == null || partnerId.isEmpty() || siteId == null || siteId.isEmpty()) {
                    listener.onFailedToReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork.ADMARVEL, AdMarvelInterstitialAds.this, 204, AdMarvelUtils.ErrorReason.NO_AD_FOUND);
                } else {
                    listener.onReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork.ADMARVEL, AdMarvelInterstitialAds.this,
                            new AdMarvelAd("<ad/>", targetParams, false));
                }
            }
        });
    }

    public void displayInterstitial(Activity activity, AdMarvelUtils.SDKAdNetwork network, AdMarvelAd ad) {
        // The real SDK shows the interstitial on screen; this stub starts no activity and only
        // reports it displayed, so it never calls onAdmarvelActivityLaunched or
        // onCloseInterstitialAd.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onInterstitialDisplayed(AdMarvelInterstitialAds.this);
                }
            }
        });
    }
}
