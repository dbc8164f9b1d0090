package com.garrotor.advert.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the ad SDK's location fetch state (an outside ad service that is not rebuilt): the
 * back-off count, whether fetching is in its active phase, and when the last fetch started. The
 * state is stale when no fetch started for a day.
 */
public class LocationState {

    private static final long STALE_MILLIS = 24L * 60 * 60 * 1000;

    private final SharedPreferences prefs;

    LocationState(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public int getFailureCount() {
        return prefs.getInt("location_failures", 0);
    }

    public boolean isActive() {
        return prefs.getBoolean("location_active", false);
    }

    public long getLastFixTime() {
        return prefs.getLong("location_last_fix", 0L);
    }

    public boolean isStale() {
        long last = getLastFixTime();
        return last != 0 && System.currentTimeMillis() - last > STALE_MILLIS;
    }

    public CacheEditor edit(Context context) {
        return new CacheEditor(prefs.edit());
    }
}
