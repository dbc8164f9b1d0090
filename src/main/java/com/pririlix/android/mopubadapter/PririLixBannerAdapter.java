/*
 * Bridges MoPub's banner custom-event calls to the AdMarvel SDK. loadBanner checks the API level
 * and initializes the SDK once per process from an Activity context. It then reads pid, sid and
 * targetParams from the server extras, builds the targeting map with generateTargetParams, and
 * asks a new AdMarvelView for an ad. The view's callbacks go to a PririLixInternalBannerListener
 * that wraps MoPub's listener and reports load, failure and clicks back. Missing ids or an API
 * level below 14 are reported to MoPub as NETWORK_NO_FILL.
 */
package com.pririlix.android.mopubadapter;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.AdMarvelView;
import com.admarvel.android.ads.AdSize;
import com.admarvel.android.ads.internal.util.Logging;
import com.mopub.mobileads.CustomEventBanner;
import com.mopub.mobileads.MoPubErrorCode;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * MoPub custom event that requests an AdMarvel banner using the pid and sid server extras. Results
 * reach MoPub through PririLixInternalBannerListener.
 */
public class PririLixBannerAdapter extends CustomEventBanner {
	/**
	 * Static, so every banner adapter instance in the process shares it, while the interstitial
	 * adapter keeps its own flag. It stays false as long as loads come from a non-Activity
	 * context.
	 */
	static boolean sdkInitialized;
	private Context mContext;

	/**
	 * Builds the AdMarvel targeting map. For example, "age:30|gender:m|bad|x:" gives {age=30,
	 * gender=m}. "bad" splits into one part, and "x:" also splits into one part because split
	 * drops the trailing empty string, so both are skipped. Entries from the OMW_TargetParams
	 * local extra are added last and overwrite server keys of the same name.
	 */
	private Map<String, Object> generateTargetParams(
			Map<String, Object> localExtras, String targetParamsString) {
		Logging.log("PririLixBannerAdapter - generateTargetParams");
		// 1. Parse "key:value|key:value" pairs from the server extras
		Map<String, Object> targetParams = new HashMap<String, Object>();
		if (targetParamsString != null && targetParamsString.length() > 0) {
			String[] targetParamKeyValuePairs = targetParamsString.split("\\|");
			if (targetParamKeyValuePairs != null
					&& targetParamKeyValuePairs.length > 0) {
				for (int j = 0; j < targetParamKeyValuePairs.length; j++) {
					String[] targetParamKeyValueString = targetParamKeyValuePairs[j]
							.split("\\:");
					if (targetParamKeyValueString != null
							&& targetParamKeyValueString.length == 2
							&& targetParamKeyValueString[0].length() > 0
							&& targetParamKeyValueString[1].length() > 0) {
						targetParams.put(targetParamKeyValueString[0],
								targetParamKeyValueString[1]);
					}
				}
			}
		}

		// 2. Merge in target params set from code via local extras
		if (localExtras != null && localExtras.size() > 0) {
			// If OMW_TargetParams holds something that is not a Map, the cast throws
			// ClassCastException. It is caught and printed, and the map parsed from the server
			// string is returned on its own.
			try {
				Object object = localExtras.get("OMW_TargetParams");
				if (object != null
						&& ((Map<String, Object>) object).size() > 0) {
					targetParams
							.putAll((Map<String, Object>) object);
					return targetParams;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return targetParams;
	}

	@Override
	protected void onInvalidate() {
		Logging.log("PririLixBannerAdapter - onInvalidate");

	}

	@Override
	protected void loadBanner(final Context context,
			CustomEventBanner.CustomEventBannerListener listener,
			Map<String, Object> localExtras, Map<String, String> serverExtras) {

		Logging.log("PririLixBannerAdapter - loadBanner");
		// Requires API level 14 or higher
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// The context is stored before the null check below. A null context is not an
			// Activity, so it skips initialization and then the whole request, and MoPub gets no
			// callback.
			mContext = context;

			// Initialize AdMarvel SDK if it is not initialized yet
			if (!sdkInitialized && context instanceof Activity) {
				Logging.log("PririLixBannerAdapter: Initalizing AdMarvel SDK with Adapter Version - "
						+ AdapterVersion.version);

				// Ids of additional ad networks; none are configured
				final HashMap<AdMarvelUtils.SDKAdNetwork, String> networkIds = new HashMap<AdMarvelUtils.SDKAdNetwork, String>();

				// Initialization needs an Activity. With an application context the SDK is left
				// uninitialized but the ad is still requested.
				AdMarvelUtils.initialize((Activity) context, networkIds);
				sdkInitialized = true;
			}

			try {
				// With a null listener or context, nothing is requested and nothing is reported.
				if (listener != null && mContext != null) {
					String pid = null;
					String sid = null;
					String targetParamsString = null;

					if (serverExtras != null && serverExtras.size() > 0) {
						Set<Map.Entry<String, String>> s = serverExtras.entrySet();
						Iterator<Map.Entry<String, String>> it = s.iterator();

						while (it.hasNext()) {
							Map.Entry<String, String> m = it.next();
							// Keys are compared after trimming and ignoring case, so " PID "
							// matches. If two keys differ only in case or spacing, the one
							// iterated last wins.
							if (m.getKey().trim().equalsIgnoreCase(
									"pid")) {
								pid = m.getValue().trim();
							} else if (m.getKey().trim()
									.equalsIgnoreCase("sid")) {
								sid = m.getValue().trim();
							} else if (m.getKey().trim()
									.equalsIgnoreCase("targetParams")) {
								targetParamsString = m.getValue()
										.trim();
							}
						}
					}

					// Both ids must be non-empty after trimming. targetParams is optional.
					if (pid != null && pid.length() != 0 && sid != null
							&& sid.length() != 0) {
						// Generate target params
						Map<String, Object> targetParams = generateTargetParams(
								localExtras, targetParamsString);

						// Create a banner
						PririLixInternalBannerListener internalListener = new PririLixInternalBannerListener(
								listener);

						// Each load replaces the field with a fresh view of automatic height.
						adMarvelView = new AdMarvelView(mContext,
								AdSize.HEIGHT_AUTO);
						adMarvelView.setListener(internalListener);
						adMarvelView.setEnableClickRedirect(true);

						// request new ad
						adMarvelView.requestNewAd(targetParams, pid, sid);
					} else {
						// Fire back to MoPub
						listener.onBannerFailed(MoPubErrorCode.NETWORK_NO_FILL);
					}
				}
			} catch (Exception e) {
				// Exceptions are only printed, so no failure callback reaches MoPub from this
				// path.
				e.printStackTrace();
			}
		} else {
			// Cannot support MoPub on this API.
			Logging.log("MoPub not supported for Android verdsion < 14. Current version is "
					+ Build.VERSION.SDK_INT);
			// The old-API path still reports NETWORK_NO_FILL, but only if a listener was given.
			if (listener != null) {
				listener.onBannerFailed(MoPubErrorCode.NETWORK_NO_FILL);
			}
		}
	}

	// AdMarvel Banner Ad
	private AdMarvelView adMarvelView;
}
