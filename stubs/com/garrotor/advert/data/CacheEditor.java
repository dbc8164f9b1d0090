package com.garrotor.advert.data;

import android.content.SharedPreferences;

/**
 * Stand-in for the ad SDK's editor of its location fetch state (an outside ad service that is not
 * rebuilt).
 */
public class CacheEditor {

    private final SharedPreferences.Editor editor;

    CacheEditor(SharedPreferences.Editor editor) {
        this.editor = editor;
    }

    public CacheEditor setFailureCount(int count) {
        editor.putInt("location_failures", count);
        return this;
    }

    public CacheEditor setActive(boolean active) {
        editor.putBoolean("location_active", active);
        return this;
    }

    public CacheEditor setLastFixTime(long time) {
        editor.putLong("location_last_fix", time);
        return this;
    }

    public void apply() {
        editor.apply();
    }
}
