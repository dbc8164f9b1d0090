/*
 * Forwards AdMarvel banner-view events to MoPub's banner listener. A received ad becomes
 * onBannerLoaded with the AdMarvelView as the banner, and any failure becomes NETWORK_NO_FILL. A
 * click becomes onBannerClicked, while close, expand and request events are only logged.
 */
package com.pririlix.android.mopubadapter;

import android.os.Handler;
import android.os.Looper;

import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.AdMarvelView;
import com.admarvel.android.ads.internal.util.Logging;
import com.mopub.mobileads.CustomEventBanner;
import com.mopub.mobileads.MoPubErrorCode;

public class PririLixInternalBannerListener implements
		AdMarvelView.AdMarvelViewListener {

	/**
	 * May be null. Every forwarding method checks it before calling.
	 */
	private final CustomEventBanner.CustomEventBannerListener listener;

	public PririLixInternalBannerListener(
			final CustomEventBanner.CustomEventBannerListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClickAd(AdMarvelView view, String url) {
		Logging.log("PririLixInternalBannerListener : onClickAd");
		// inform MoPub on the main thread
		if (listener != null) {
			// Only the click is posted to the main looper. Load and failure are forwarded directly
			// on whatever thread AdMarvel calls them.
			final Handler handler = new Handler(Looper.getMainLooper());
			final Runnable runnable = new Runnable() {
				@Override
				public void run() {
					listener.onBannerClicked();
				}
			};
			handler.post(runnable);
		}
	}

	@Override
	public void onClose(AdMarvelView view) {
		Logging.log("PririLixInternalBannerListener : onClose");
	}

	@Override
	public void onExpand(AdMarvelView view) {
		Logging.log("PririLixInternalBannerListener : onExpand");
	}

	@Override
	public void onFailedToReceiveAd(AdMarvelView view, int errorCode,
			AdMarvelUtils.ErrorReason reason) {
		Logging.log("PririLixInternalBannerListener : onFailedToReceiveAd");

		// Fire back to MoPub
		if (listener != null) {
			// errorCode and reason are dropped, so MoPub sees NETWORK_NO_FILL for every kind of
			// failure.
			listener.onBannerFailed(MoPubErrorCode.NETWORK_NO_FILL);
		}
	}

	@Override
	public void onReceiveAd(AdMarvelView view) {
		Logging.log("PririLixInternalBannerListener : onReceiveAd");

		// Fire back to MoPub
		if (listener != null) {
			listener.onBannerLoaded(view);
		}
	}

	@Override
	public void onRequestAd(AdMarvelView view) {
		Logging.log("PririLixInternalBannerListener : onRequestAd");
	}
}
