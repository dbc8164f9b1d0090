/*
 * Relays AdMarvel interstitial events to MoPub's interstitial listener and feeds load results back
 * into the owning PririLixInterstitialAdapter. On receipt it stores the ad and the network that
 * served it on the adapter, and showInterstitial later passes both to displayInterstitial. It also
 * remembers the AdMarvelActivity that hosts the ad, so that a close finishes that activity before
 * MoPub hears of the dismissal. Failures of any kind map to NETWORK_NO_FILL.
 */
package com.pririlix.android.mopubadapter;

import com.admarvel.android.ads.AdMarvelActivity;
import com.admarvel.android.ads.AdMarvelAd;
import com.admarvel.android.ads.AdMarvelInterstitialAds;
import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.internal.util.Logging;
import com.mopub.mobileads.CustomEventInterstitial;
import com.mopub.mobileads.MoPubErrorCode;

public class PririLixInternalInterstitialListener implements
		AdMarvelInterstitialAds.AdMarvelInterstitialAdListener {

	private final CustomEventInterstitial.CustomEventInterstitialListener listener;
	private final PririLixInterstitialAdapter mAdapter;
	/**
	 * Set when AdMarvel launches its activity and cleared on close. Null means there is no hosting
	 * activity to finish.
	 */
	private AdMarvelActivity adMarvelActivity;

	public PririLixInternalInterstitialListener(
			final CustomEventInterstitial.CustomEventInterstitialListener listener,
			PririLixInterstitialAdapter adapter) {
		this.listener = listener;
		this.mAdapter = adapter;
	}

	@Override
	public void onAdmarvelActivityLaunched(AdMarvelActivity activity,
			AdMarvelInterstitialAds ads) {
		Logging.log("PririLixInternalInterstitialListener - onAdmarvelActivityLaunched");
		adMarvelActivity = activity;
	}
	
	@Override
	public void onClickInterstitialAd(String url,
			AdMarvelInterstitialAds ads) {
		Logging.log("PririLixInternalInterstitialListener - onClickInterstitialAd");
		if (listener != null) {
			listener.onInterstitialClicked();
		}
	}

	@Override
	public void onCloseInterstitialAd(AdMarvelInterstitialAds ads) {
		Logging.log("PririLixInternalInterstitialListener - onCloseInterstitialAd");
		// Finishing and then nulling the reference means a second close does not finish the same
		// activity again.
		if (adMarvelActivity != null) {
			adMarvelActivity.finish();
			adMarvelActivity = null;
		}
		
		if (listener != null) {
			listener.onInterstitialDismissed();
		}
	}

	@Override
	public void onFailedToReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork network,
			AdMarvelInterstitialAds ads,
			int errorCode, AdMarvelUtils.ErrorReason reason) {
		Logging.log("PririLixInternalInterstitialListener - onFailedToReceiveInterstitialAd");
		if (listener != null) {
			// The SDK network, error code and reason are not passed on.
			listener.onInterstitialFailed(MoPubErrorCode.NETWORK_NO_FILL);
		}
	}

	@Override
	public void onInterstitialDisplayed(
			AdMarvelInterstitialAds ads) {
		Logging.log("PririLixInternalInterstitialListener - onInterstitialDisplayed");
		if (listener != null) {
			listener.onInterstitialShown();
		}
	}

	@Override
	public void onReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork network,
			AdMarvelInterstitialAds ads,
			AdMarvelAd ad) {
		Logging.log("PririLixInternalInterstitialListener - onReceiveInterstitialAd");
		if (mAdapter != null) {
			// These fields are written before onInterstitialLoaded, so they hold this ad by the
			// time MoPub learns it is ready to show.
			mAdapter.adMarvelInterstitialAd = ad;
			mAdapter.adNetwork = network;
		}
		
		if (listener != null) {
			listener.onInterstitialLoaded();
		}
	}

	@Override
	public void onRequestInterstitialAd(AdMarvelInterstitialAds ads) {
		Logging.log("PririLixInternalInterstitialListener - onRequestInterstitialAd");
	}
}
