/*
 * Bridges MoPub's interstitial custom-event calls to AdMarvel in two steps, load then show.
 * loadInterstitial checks the API level, initializes the SDK once per process from an Activity,
 * and reads pid, sid and targetParams from the server map. It then builds targeting and requests
 * an ad through a new AdMarvelInterstitialAds, whose events go to
 * PririLixInternalInterstitialListener. That listener writes the received AdMarvelAd and its
 * network into adMarvelInterstitialAd and adNetwork. showInterstitial later hands both, along with
 * the load context cast to Activity, to displayInterstitial.
 */
package com.pririlix.android.mopubadapter;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.admarvel.android.ads.AdMarvelAd;
import com.admarvel.android.ads.AdMarvelInterstitialAds;
import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.internal.util.Logging;
import com.mopub.mobileads.CustomEventInterstitial;
import com.mopub.mobileads.MoPubErrorCode;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class PririLixInterstitialAdapter extends CustomEventInterstitial {

	/**
	 * Static and shared across interstitial adapter instances, separate from the banner adapter's
	 * flag.
	 */
	static boolean sdkInitialized;
	// AdMarvel Interstitial Ad Support
	private AdMarvelInterstitialAds adMarvelInterstitialAds;
	/**
	 * Written by the internal listener when an ad arrives, together with adNetwork. It is null
	 * until then.
	 */
	public AdMarvelAd adMarvelInterstitialAd;
	private Context mContext;

	/**
	 * Same parsing rules as the banner adapter. Spaces around separators are kept: the trimmed
	 * string "a:1 | b:2" gives {a="1 ", " b"="2"}, because only the whole string is trimmed, not
	 * each piece.
	 */
	private Map<String, Object> generateTargetParams(
			Map<String, Object> localExtras, String targetParamsString) {
		Logging.log("PririLixMoPubAdapter : generateTargetParams");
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
			// putAll runs after the server parsing, so OMW_TargetParams entries win on duplicate
			// keys. A non-Map value is caught here and the server-parsed map is returned alone.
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
		Logging.log("PririLixMoPubAdapter: onInvalidate");
	}

	@Override
	protected void loadInterstitial(Context context,
			CustomEventInterstitial.CustomEventInterstitialListener customEventInterstitialListener,
			Map<String, Object> mopubParams,
			Map<String, String> admarvelParams) {
		Logging.log("PririLixMoPubAdapter : loadInterstital");
		
		// Requires API level 14 or higher
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// Kept for showInterstitial, which displays only when this context is an Activity.
			mContext = context;

			// Initialize AdMarvel SDK if it is not initialized yet
			if (!sdkInitialized && context instanceof Activity) {
				Logging.log("PririLixMoPubAdapter: Initalizing AdMarvel SDK with Adapter Version - " + AdapterVersion.version);

				// Ids of additional ad networks; none are configured
				final HashMap<AdMarvelUtils.SDKAdNetwork, String> networkIds = new HashMap<AdMarvelUtils.SDKAdNetwork, String>();

				AdMarvelUtils.initialize((Activity) context, networkIds);
				sdkInitialized = true;
			}

			// AdMarvel Interstitial Ad Support
			try {
				// The listener receives this adapter so it can write the received ad and network
				// back into its fields.
				final PririLixInternalInterstitialListener internalListener = new PririLixInternalInterstitialListener(
						customEventInterstitialListener, this);

				String pid = null;
				String sid = null;
				String targetParamsString = null;

				if (admarvelParams != null && admarvelParams.size() > 0) {
					Set<Map.Entry<String, String>> s = admarvelParams.entrySet();
					Iterator<Map.Entry<String, String>> it = s.iterator();

					while (it.hasNext()) {
						Map.Entry<String, String> m = it.next();
						// Keys are matched after trimming and ignoring case. Among keys that
						// differ only in case or spacing, the last one iterated wins.
						if (m.getKey().trim().equalsIgnoreCase("pid")) {
							pid = m.getValue().trim();
						} else if (m.getKey().trim().equalsIgnoreCase(
								"sid")) {
							sid = m.getValue().trim();
						} else if (m.getKey().trim().equalsIgnoreCase(
								"targetParams")) {
							targetParamsString = m.getValue().trim();
						}
					}
				}

				// Both ids must be non-empty after trimming. Otherwise NETWORK_NO_FILL is reported
				// at once and no AdMarvelInterstitialAds is created.
				if (pid != null && pid.length() != 0 && sid != null
						&& sid.length() != 0) {
					Map<String, Object> targetParams = generateTargetParams(
							mopubParams, targetParamsString);
					// Each load that passes the id check replaces this field, so showInterstitial
					// uses the instance from the latest such load.
					adMarvelInterstitialAds = new AdMarvelInterstitialAds(
							context, 0, 7499117, 65280, 0);
					adMarvelInterstitialAds.setListener(internalListener);
					adMarvelInterstitialAds.setEnableClickRedirect(true);

					// request new ad
					adMarvelInterstitialAds.requestNewInterstitialAd(
							context, targetParams, pid, sid);
				} else {
					// Fire back to MoPub
					customEventInterstitialListener
							.onInterstitialFailed(MoPubErrorCode.NETWORK_NO_FILL);
				}
			} catch (Exception e) {
				// Exceptions are only printed, and MoPub receives no callback for them.
				e.printStackTrace();
			}
			
		} else {
			// Cannot support MoPub on this API.
			Logging.log("MoPub not supported for Android verdsion < 14. Current version is "
					+ Build.VERSION.SDK_INT);
			if (customEventInterstitialListener != null) {
				customEventInterstitialListener.onInterstitialFailed(MoPubErrorCode.NETWORK_NO_FILL);
			}
		}
	}

	/**
	 * Set by the internal listener on receipt. It tells displayInterstitial which network served
	 * the stored ad.
	 */
	AdMarvelUtils.SDKAdNetwork adNetwork = null;
	@Override
	protected void showInterstitial() {
		Logging.log("PririLixMoPubAdapter: showInterstitial");
		// Nothing is shown unless the load context was an Activity.
		if (mContext != null && mContext instanceof Activity) {
			Logging.log("PririLixMoPubAdapter: Displaying Interstitial Ad");

			// Uses the ad and network recorded by the most recent onReceiveInterstitialAd.
			adMarvelInterstitialAds.displayInterstitial((Activity) mContext, adNetwork, adMarvelInterstitialAd);
		}
	}
}
