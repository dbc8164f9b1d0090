package com.garrotor.advert.location;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.support.annotation.Nullable;

/**
 * Keeps the fix the back-off measures movement from, and drops fixes too old to use.
 */
final class LocationHelper {

    /** A cached fix older than this (one hour) is not used. */
    static final long MAX_AGE_MILLIS = 60L * 60 * 1000;

    private LocationHelper() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("verve_sdk_location", Context.MODE_PRIVATE);
    }

    /** The fix itself, or null when it is missing or older than an hour. */
    @Nullable
    static Location filter(@Nullable Location location) {
        if (location == null || System.currentTimeMillis() - location.getTime() > MAX_AGE_MILLIS) {
            return null;
        }
        return location;
    }

    static void saveLocation(Context context, Location location) {
        prefs(context).edit()
                .putString("provider", location.getProvider())
                .putLong("latitude", Double.doubleToLongBits(location.getLatitude()))
                .putLong("longitude", Double.doubleToLongBits(location.getLongitude()))
                .putFloat("accuracy", location.getAccuracy())
                .putLong("time", location.getTime())
                .apply();
    }

    @Nullable
    static Location getLastLocation(Context context) {
        SharedPreferences prefs = prefs(context);
        if (!prefs.contains("time")) {
            return null;
        }
        Location location = new Location(prefs.getString("provider", "cache"));
        location.setLatitude(Double.longBitsToDouble(prefs.getLong("latitude", 0)));
        location.setLongitude(Double.longBitsToDouble(prefs.getLong("longitude", 0)));
        location.setAccuracy(prefs.getFloat("accuracy", 0));
        location.setTime(prefs.getLong("time", 0));
        return location;
    }

    static void clearCache(Context context) {
        prefs(context).edit().clear().apply();
    }
}
