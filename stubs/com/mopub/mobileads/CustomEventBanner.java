package com.mopub.mobileads;

import android.content.Context;
import android.view.View;

import java.util.Map;

/**
 * Stand-in for the MoPub SDK's custom banner event base (an outside ad service that is not
 * rebuilt). MoPub makes the subclass its server names and calls loadBanner with its extras.
 */
public abstract class CustomEventBanner {

    public interface CustomEventBannerListener {
        void onBannerLoaded(View bannerView);

        void onBannerFailed(MoPubErrorCode errorCode);

        void onBannerClicked();
    }

    protected abstract void loadBanner(Context context, CustomEventBannerListener listener,
            Map<String, Object> localExtras, Map<String, String> serverExtras);

    protected abstract void onInvalidate();
}
