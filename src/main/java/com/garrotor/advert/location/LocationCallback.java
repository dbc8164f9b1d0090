package com.garrotor.advert.location;

import android.location.Location;

/**
 * Receives the outcome of a location fetch: a fix (isKnown when it is a cached last-known one) or
 * none.
 */
interface LocationCallback {
    void onLocation(Location location, boolean isKnown);

    void onNoLocation();
}
