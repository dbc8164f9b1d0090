package com.admarvel.android.ads;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for an ad the AdMarvel SDK received (an outside ad service that is not rebuilt): its
 * XML, the targeting it was asked with, and its network. Firing its tracking pixels sends nothing.
 */
public class AdMarvelAd {

    private final String xml;
    private final Map<String, Object> targetParams;
    private final boolean rewardInterstitial;

    public AdMarvelAd(String xml, Map<String, Object> targetParams, boolean rewardInterstitial) {
        this.xml = xml;
        this.targetParams = targetParams == null ? new HashMap<String, Object>() : targetParams;
        this.rewardInterstitial = rewardInterstitial;
    }

    public String getXml() {
        return xml;
    }

    public Map<String, Object> getTargetParams() {
        return targetParams;
    }

    public boolean isRewardInterstitial() {
        return rewardInterstitial;
    }

    public AdMarvelUtils.SDKAdNetwork getSdkAdNetwork() {
        return AdMarvelUtils.SDKAdNetwork.ADMARVEL;
    }

    public void firePixelOfCustomAdEvents(String event, Context context, String extra) {
    }
}
