package com.pririlix.android.mopubadapter;

import android.os.Handler;
import android.os.Looper;

import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.AdMarvelView;
import com.admarvel.android.ads.internal.util.Logging;
import com.mopub.mobileads.CustomEventBanner;
import com.mopub.mobileads.MoPubErrorCode;

/**
 * Passes AdMarvel banner events on to MoPub. Close, expand and request events are only logged.
 */
public class PririLixInternalBannerListener implements
		AdMarvelView.AdMarvelViewListener {

	private final CustomEventBanner.CustomEventBannerListener listener;

	public PririLixInternalBannerListener(
			final CustomEventBanner.CustomEventBannerListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClickAd(AdMarvelView arg0, String arg1) {
		Logging.log("PririLixInternalBannerListener : onClickAd");
		// inform MoPub on the main thread
		if (listener != null) {
			// Only the click is posted to the main looper. The other callbacks reach MoPub on
			// whatever thread AdMarvel calls them from.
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
	public void onClose(AdMarvelView arg0) {
		Logging.log("PririLixInternalBannerListener : onClose");
	}

	@Override
	public void onExpand(AdMarvelView arg0) {
		Logging.log("PririLixInternalBannerListener : onExpand");
	}

	@Override
	public void onFailedToReceiveAd(AdMarvelView arg0, int arg1,
			AdMarvelUtils.ErrorReason arg2) {
		Logging.log("PririLixInternalBannerListener : onFailedToReceiveAd");

		// Fire back to MoPub
		if (listener != null) {
			// Every AdMarvel error code and reason is reported as no fill.
			listener.onBannerFailed(MoPubErrorCode.NETWORK_NO_FILL);
		}
	}

	@Override
	public void onReceiveAd(AdMarvelView arg0) {
		Logging.log("PririLixInternalBannerListener : onReceiveAd");

		// Fire back to MoPub
		if (listener != null) {
			// The AdMarvelView itself is handed to MoPub as the banner to show.
			listener.onBannerLoaded(arg0);
		}
	}

	@Override
	public void onRequestAd(AdMarvelView arg0) {
		Logging.log("PririLixInternalBannerListener : onRequestAd");
	}
}
