/*
 * Serves postitial ads from the Amobee SDK on top of the base postitial provider's callbacks.
 * loadAd throttles requests, stores the caller's completion callback and asks the SDK for an ad.
 * The listener set in the constructor later reports success or failure through that stored
 * callback. Clicks and back-key presses close the session. All four factory methods return empty
 * sets.
 */
package com.WelreNex.postitial.configuration.module;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.WelreNex.android.configuration.AdSpec;
import com.WelreNex.android.configuration.DefaultPostitialAdProvider;
import com.WelreNex.android.configuration.LoadedParams;
import com.amobee.adsdk.AdManager;
import com.amobee.adsdk.AmobeePostitial;
import com.amobee.adsdk.AmobeePostitialListener;

import java.util.Set;

import llc.ufwa.activities.injecting.InjectableController;
import llc.ufwa.activities.injecting.InjectingDisplay;
import llc.ufwa.collections.IdentityHashSet;
import llc.ufwa.concurrency.Callback;
import llc.ufwa.data.resource.loader.ResourceLoader;

public class ExternalPostitialAdProvider extends DefaultPostitialAdProvider {
	/**
	 * loadAd rejects any request made within this window of the last recorded one.
	 */
	private final long minimumRequestsFrequency = 1000 * 60 * 5;  // 5 minutes
	/**
	 * Zero lets the next request through, since the current time minus zero far exceeds five
	 * minutes.
	 */
	private long lastRequestTimestamp = 0;
	private final AmobeePostitial postitial;
	/**
	 * Only loadAd sets this, for supported specs; each new request replaces it, so listener
	 * results go to the latest caller.
	 */
	private Callback<Void, LoadedParams> mOnComplete = null;
	
	public ExternalPostitialAdProvider(Context context, Callback<Void, Void> displayCallback, Callback<Void, Void> displayDismissedCallback, Callback<Void, Boolean> unlockCallback,
			Handler unlockHandler) {
		super(context, displayCallback, displayDismissedCallback, unlockCallback, unlockHandler);
		postitial = new AmobeePostitial(context);
		postitial.setListener(new AmobeePostitialListener() {
            @Override
            public void postitialRecieved(final AmobeePostitial postitial) {
                // Resetting after a received ad lets the next loadAd run at once, while failures
                // keep the timestamp and retries stay throttled.
                lastRequestTimestamp = 0;
                mOnComplete.call(new LoadedParams(true, false, new Callback<Void, Void>() {
                    @Override
                    public Void call(final Void notUsed) {
                        lockPortrait(true);
                        return null;
                    }
                }));
            }
            @Override
            public void postitialFailed(final AmobeePostitial postitial) {
                mOnComplete.call(new LoadedParams(false, false, null));
            }
            @Override
            public void postitialClicked(final AmobeePostitial postitial) {
                getCloseSessionCallback().call(null);
            }
            @Override
            public void postitialOnKey(final int keyCode) {
                // Back ends the session only when back handling is not overridden.
                if (!isBackOverriden() && keyCode == KeyEvent.KEYCODE_BACK) {
                    getCloseSessionCallback().call(null);
                }
            }
		});
	}
	
	@Override
	public Set<ResourceLoader<Activity, ? extends InjectingDisplay>> createDisplayFactories() {
		return new IdentityHashSet<ResourceLoader<Activity, ? extends InjectingDisplay>>();
	}
	
	@Override
	public Set<InjectableController<?>> createDisplayControllers() {
		return new IdentityHashSet<InjectableController<?>>();
	}

	@Override
	public Set<InjectableController<?>> createAdViewingControllers() {
		return new IdentityHashSet<InjectableController<?>>();
	}

	@Override
	public Set<ResourceLoader<Activity, ? extends InjectingDisplay>> createAdViewingDisplayFactories() {
		return new IdentityHashSet<ResourceLoader<Activity, ? extends InjectingDisplay>>();
	}

	@Override
	public void loadAd(final AdSpec adSpec, final String postitialBrandingFragment, final ViewGroup postitialContainer, final Callback<Void, LoadedParams> onComplete) {
		final long timeStamp = System.currentTimeMillis();
		// Example: a last request at 1,000,000 ms and a new one at 1,200,000 ms differ by 200,000,
		// below 300,000, so the request is reported as not loaded without reaching the SDK.
		if (timeStamp - lastRequestTimestamp < minimumRequestsFrequency) {
			onComplete.call(new LoadedParams(false, false, null));
			return;
		}
		// This is set before the spec check, so an unsupported spec still starts a new throttle
		// window.
		lastRequestTimestamp = timeStamp;
		switch (adSpec) {
			case VIDEO :
			case RICH_MEDIA_GENERIC :
			case STATIC_MED_RECT :
			case RICH_MEDIA_BANNER : 
			case RICH_MEDIA_MED_RECT :
			case STATIC_BANNER :
			case STATIC_INTERSTITIAL :
				mOnComplete = onComplete;
				final AdManager adManager = AdManager.getInstance(null);
				final String adSpace = adManager.getPostitialAdSpace();
				// A non-empty configured ad space is passed to the SDK; otherwise the request
				// carries no ad space.
				if (adSpace != null && adSpace.length() > 0) {
					postitial.getPostitial(postitialContainer, adSpace);
				}
				else {
					postitial.getPostitial(postitialContainer);
				}
				break;
			// Other specs report not loaded at once and leave mOnComplete unchanged.
			default :
				onComplete.call(new LoadedParams(false, false, null));
				break;
		}
	}
}
