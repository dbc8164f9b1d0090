package com.mopub.mobileads;

import android.content.Context;

import java.util.Map;

/**
 * Stand-in for the MoPub SDK's custom interstitial event base (an outside ad service that is not
 * rebuilt). MoPub makes the subclass its server names, calls loadInterstitial with its extras and
 * showInterstitial once loaded.
 */
public abstract class CustomEventInterstitial {

    public interface CustomEventInterstitialListener {
        void onInterstitialLoaded();

        void onInterstitialFailed(MoPubErrorCode errorCode);

        void onInterstitialShown();

        void onInterstitialClicked();

        void onInterstitialDismissed();
    }

    protected abstract void loadInterstitial(Context context, CustomEventInterstitialListener listener,
            Map<String, Object> localExtras, Map<String, String> serverExtras);

    protected abstract void showInterstitial();

    protected abstract void onInvalidate();
}
