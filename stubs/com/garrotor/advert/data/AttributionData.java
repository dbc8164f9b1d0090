package com.garrotor.advert.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the ad SDK's stored advertising id (an outside ad service that is not rebuilt): the
 * id, the limit-ad-tracking flag and the source code the bundled attribution last stored.
 */
public class AttributionData {

    private final SharedPreferences prefs;

    AttributionData(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public String getId() {
        return prefs.getString("advertising_id", "");
    }

    public boolean isLimitAdTracking() {
        return prefs.getBoolean("limit_ad_tracking", false);
    }

    public String getSource() {
        return prefs.getString("advertising_id_source", "");
    }

    public AttributionEditor edit(Context context) {
        return new AttributionEditor(prefs.edit());
    }
}
