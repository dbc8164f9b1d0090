package com.garrotor.advert.data;

import android.content.SharedPreferences;

/**
 * Stand-in for the ad SDK's editor of the stored advertising id (an outside ad service that is not
 * rebuilt).
 */
public class AttributionEditor {

    private final SharedPreferences.Editor editor;

    AttributionEditor(SharedPreferences.Editor editor) {
        this.editor = editor;
    }

    public AttributionEditor setAdvertisingId(String id) {
        editor.putString("advertising_id", id);
        return this;
    }

    public AttributionEditor setLimitAdTracking(boolean limit) {
        editor.putBoolean("limit_ad_tracking", limit);
        return this;
    }

    public AttributionEditor setSource(String source) {
        editor.putString("advertising_id_source", source);
        return this;
    }

    public void apply() {
        editor.apply();
    }
}
