package com.admarvel.android.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import java.util.Map;

/**
 * Stand-in for the AdMarvel SDK's banner view (an outside ad service that is not rebuilt). A
 * request with a partner id and a site id is answered on the main thread with an (empty) ad;
 * without either it fails with no ad found. It fetches nothing.
 */
public class AdMarvelView extends FrameLayout {

    public interface AdMarvelViewListener {
        void onClickAd(AdMarvelView view, String url);

        void onClose(AdMarvelView view);

        void onExpand(AdMarvelView view);

        void onFailedToReceiveAd(AdMarvelView view, int errorCode, AdMarvelUtils.ErrorReason reason);

        void onReceiveAd(AdMarvelView view);

        void onRequestAd(AdMarvelView view);
    }

    private AdMarvelViewListener listener;

    public AdMarvelView(Context context, AdSize size) {
        super(context);
    }

    public void setListener(AdMarvelViewListener listener) {
        this.listener = listener;
    }

    public void setEnableClickRedirect(boolean enable) {
    }

    public void requestNewAd(Map<String, Object> targetParams, final String partnerId, final String siteId) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                listener.onRequestAd(AdMarvelView.this);
                if (partnerId == null || partnerId.isEmpty() || siteId == null || siteId.isEmpty()) {
                    listener.onFailedToReceiveAd(AdMarvelView.this, 204, AdMarvelUtils.ErrorReason.NO_AD_FOUND);
                } else {
                    listener.onReceiveAd(AdMarvelView.this);
                }
            }
        });
    }
}
